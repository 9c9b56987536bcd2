// Stand-in for the host platform: the view of an open form (bill or list). It holds the form's plug-ins
// and page cache, records what the form shows (notifications, confirms, shown forms, refreshed fields,
// enabled state), passes the caller's answer to a confirm and the data of a closed form back to the
// plug-ins, and runs operations invoked on the form.
package kd.bos.form.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public abstract class FormView implements IFormView {
    private final String entityId;
    private final FormShowParameter formShowParameter;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final List<Notification> notifications = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Deque<FormShowParameter> formsWithCallBack = new ArrayDeque<>();
    private final List<String> updatedViews = new ArrayList<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, OperationResult> results = new LinkedHashMap<>();
    private ConfirmCallBackListener pendingListener;
    private String pendingCustomValue;

    /** A notification the form showed; kind is "tip", "error" or "success". */
    public record Notification(String kind, String message) {
    }

    /** A confirm box the form showed; callBackId is null when nobody listens for the answer. */
    public record Confirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            String callBackId, String customValue) {
    }

    /** Creates the plug-ins that the entity's metadata names under pluginsKey, in order. */
    protected FormView(String entityId, FormShowParameter formShowParameter, String pluginsKey) {
        this.entityId = entityId;
        this.formShowParameter = formShowParameter;
        JsonArray names = getEntityType().getMetadata().getAsJsonArray(pluginsKey);
        if (names != null) {
            for (JsonElement name : names) {
                AbstractFormPlugin plugin = OperationServiceHelper.newInstance(name.getAsString());
                plugin.setView(this);
                plugins.add(plugin);
            }
        }
    }

    /** Fires preOpenForm and registerListener on every plug-in, as the platform does on opening. */
    protected void fireOpening() {
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs();
        plugins.forEach(plugin -> plugin.preOpenForm(preOpen));
        EventObject event = new EventObject(this);
        plugins.forEach(plugin -> plugin.registerListener(event));
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * This stub only records the message for a test to read back through getNotifications, whereas
     * the platform shows it on the page; the same holds for the error and success notifications
     * below.
     */
    @Override
    public void showTipNotification(String message) {
        notifications.add(new Notification("tip", message));
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(new Notification("error", message));
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(new Notification("success", message));
    }

    /**
     * This stub records the parameter and does not open the form, whereas the platform shows it to
     * the user; closedCallBack fires only when a test calls closeShownForm, and then for the most
     * recently shown form that has a close callback.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        if (parameter.getCloseCallBack() != null) {
            formsWithCallBack.push(parameter);
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener) {
        showConfirm(message, null, options, confirmType, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, confirmType, listener, null, null);
    }

    /**
     * This stub records the box and keeps only the latest listener, whereas the platform puts the
     * box in front of the user; no answer arrives until a test calls answerConfirm, so a second
     * confirm shown before that replaces the first one's listener.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<MessageBoxResult, String> buttonCaptions, String customValue) {
        confirms.add(new Confirm(message, detail, options, confirmType,
                listener == null ? null : listener.getCallBackId(), customValue));
        if (listener != null) {
            pendingListener = listener;
            pendingCustomValue = customValue;
        }
    }

    /**
     * Answers the confirm waiting for an answer: confirmCallBack reaches the plug-in its listener
     * names, or every plug-in when the listener names none of the form's plug-ins.
     */
    public void answerConfirm(MessageBoxResult result) {
        if (pendingListener == null) {
            throw new IllegalStateException("No confirm is waiting for an answer");
        }
        ConfirmCallBackListener listener = pendingListener;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(listener.getCallBackId(), result, pendingCustomValue);
        pendingListener = null;
        pendingCustomValue = null;
        receivers(listener.getPlugin()).forEach(plugin -> plugin.confirmCallBack(event));
    }

    /** Closes the last shown form that has a close callback, returning the data to closedCallBack. */
    public void closeShownForm(Object returnData) {
        if (formsWithCallBack.isEmpty()) {
            throw new IllegalStateException("No shown form waits to be closed");
        }
        FormShowParameter shown = formsWithCallBack.pop();
        ClosedCallBackEvent event = new ClosedCallBackEvent(shown.getCloseCallBack().getActionId(), returnData);
        receivers(shown.getCloseCallBack().getPlugin()).forEach(plugin -> plugin.closedCallBack(event));
    }

    private List<AbstractFormPlugin> receivers(Object plugin) {
        for (AbstractFormPlugin own : plugins) {
            if (own == plugin) {
                return List.of(own);
            }
        }
        return plugins;
    }

    @Override
    public void invokeOperation(String operateKey) {
        invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * beforeDoOperation on every plug-in; unless one cancels, the operation the metadata declares
     * runs on the form's bills with the operation's option, then afterDoOperation with its result.
     */
    @Override
    public void invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getSelectedData());
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            return;
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entityId, getBills(),
                operate.getOption());
        JsonObject operation = OperationServiceHelper.getOperation(entityId, operateKey);
        afterOperation(operation.has("action") ? operation.get("action").getAsString() : "", result);
        results.put(operateKey, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
    }

    /** The rows chosen in a list, or null on a bill form. */
    protected abstract ListSelectedRowCollection getSelectedData();

    /** The bills an operation of the form runs on. */
    protected abstract DynamicObject[] getBills();

    /** What the form itself does after the operation's host action, before afterDoOperation. */
    protected abstract void afterOperation(String action, OperationResult result);

    /** The result of the last run of the operation, or null when it never ran (e.g. cancelled). */
    public OperationResult getResult(String operateKey) {
        return results.get(operateKey);
    }

    /**
     * This stub only records the key, with any row indexes, for toString, whereas the platform
     * refreshes the control on the page; the model's values are already changed whether or not
     * this is called.
     */
    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    @Override
    public void updateView(String key, int rowIndex) {
        updatedViews.add(key + "[" + rowIndex + "]");
    }

    @Override
    public void updateView(String key, int subRowIndex, int parentRowIndex) {
        updatedViews.add(key + "[" + subRowIndex + "," + parentRowIndex + "]");
    }

    /**
     * This stub only records the flag under the key and row, whereas the platform locks or unlocks
     * the controls on the page; isEnabled reads the flag back, and the -1 row stands for the
     * header or all rows.
     */
    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + rowIndex + "]", enable);
        }
    }

    /** Whether the field is enabled at the row (-1: the header or all rows); enabled unless set otherwise. */
    public boolean isEnabled(String key, int rowIndex) {
        Boolean value = enabled.get(key + "[" + rowIndex + "]");
        if (value == null) {
            value = enabled.get(key + "[-1]");
        }
        return value == null || value;
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Everything the form showed, one item a line. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(entityId);
        notifications.forEach(n -> text.append("\n  ").append(n.kind()).append(": ").append(n.message()));
        confirms.forEach(c -> text.append("\n  confirm ").append(c.callBackId()).append(": ").append(c.message())
                .append(c.detail() == null || c.detail().isEmpty() ? "" : " / " + c.detail()));
        shownForms.forEach(f -> text.append("\n  form: ").append(f));
        results.forEach((key, result) -> text.append("\n  operation ").append(key).append(": ").append(result));
        if (!updatedViews.isEmpty()) {
            text.append("\n  updated: ").append(updatedViews);
        }
        if (!enabled.isEmpty()) {
            text.append("\n  enabled: ").append(enabled);
        }
        return text.toString();
    }

    /** The page cache: string values the form keeps between events. */
    private static final class PageCache implements IPageCache {
        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
