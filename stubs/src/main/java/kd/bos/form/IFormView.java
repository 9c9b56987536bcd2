// Stand-in for the host platform: an open form as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    <T> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showForm(FormShowParameter parameter);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener);

    /** buttonCaptions: the code always passes null; customValue comes back in MessageBoxClosedEvent. */
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<MessageBoxResult, String> buttonCaptions, String customValue);

    void invokeOperation(String operateKey);

    void invokeOperation(String operateKey, OperateOption option);

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void updateView(String key, int subRowIndex, int parentRowIndex);

    void setEnable(Boolean enabled, int rowIndex, String... keys);
}
