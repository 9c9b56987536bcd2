// Replacement for the shared module: refuses to save a source bill whose change is in progress.
package kd.mpscmm.msbd.changemodel.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.common.enums.ChangeStatusEnum;

public class SrcBillSaveChangeStatusValidator extends AbstractValidator {

    /** The change status is read from the store, so only a stored bill being changed is refused. */
    @Override
    public void validate() {
        List<Object> ids = new ArrayList<>();
        for (ExtendedDataEntity data : dataEntities) {
            ids.add(data.getDataEntity().getPkValue());
        }
        List<Long> changing = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(getEntityKey(), "id", new QFilter[] {
                new QFilter("id", "in", ids), new QFilter("changestatus", "=", ChangeStatusEnum.CHANGING.getValue())})) {
            changing.add(row.getLong("id"));
        }
        for (ExtendedDataEntity data : dataEntities) {
            if (changing.contains(data.getDataEntity().getPkValue())) {
                addErrorMessage(data, ResManager.loadKDString("单据%1$s正在变更中，不允许保存。",
                        "SrcBillSaveChangeStatusValidator_0", "scmc-sctm", data.getDataEntity().getString("billno")));
            }
        }
    }
}
