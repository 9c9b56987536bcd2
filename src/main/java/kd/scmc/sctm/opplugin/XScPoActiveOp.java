/*
 * When the bizvalid operation ends its transaction, pushes each change bill's results back onto
 * the source bill it refers to. For every bill it reloads the stored copy, loads the source bill
 * named by sourcebillentity and sourcebillid, and reads the change model for this entity. If the
 * model has rowcancel set, processCancelEntry first copies writeback fields from cancelled change
 * rows onto the matching source rows. UpBillEnableWBSaveHelper then saves the source bill.
 */
package kd.scmc.sctm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.UpBillEnableWBSaveHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MetadataUtils;

/**
 * 委外订单变更单，生效
 *
 */
public class XScPoActiveOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(XScPoActiveOp.class);

    /**
     * Value of entrychangetype that marks a change-bill row as cancelled; only such rows are
     * copied back.
     */
    private static final String CANCEL_TYPE = "C";//作废

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // Only the bizvalid operation with a non-empty bill array is handled; other operations
        // pass through unchanged.
        if ("bizvalid".equals(e.getOperationKey()) && !CommonUtils.isNull(e.getDataEntities())) {
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                if (bill != null) {
                    // Reloads the stored bill by key and entity name; this plugin prepares no
                    // extra fields, and the source reference and entries are read from this copy.
                    bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(),
                            bill.getDynamicObjectType().getName());
                    String sourceBillEntity = bill.getString("sourcebillentity");
                    Long sourceBillId = bill.getLong("sourcebillid");
                    // Bills without a source reference, or whose source bill cannot be loaded, are
                    // skipped and nothing is saved for them.
                    if (sourceBillId != null && sourceBillEntity != null) {
                        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(sourceBillId, sourceBillEntity);
                        if (!CommonUtils.isNull(srcBill)) {
                            DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(billEntityType.getName());
                            /*
                             * 是否行作废
                             */
                            boolean rowcancel = false;
                            // rowcancel stays false when there is no change model, when the model
                            // lacks that property, or when its value is null.
                            if (changeModel != null && MetadataUtils.checkProperty(changeModel, "rowcancel")
                                    && changeModel.get("rowcancel") != null) {
                                rowcancel = changeModel.getBoolean("rowcancel");

                            }
                            /* 基于单据行的变更类型，判断是否是作废，如果行变更类型是作废，则反写作废标识
                             */
                            if (rowcancel) {
                                processCancelEntry(bill, srcBill, "billentry", "entrychangetype", "entrysrcid");
                            }
                            //基于UpBillEnableWBSaveHelper回写字段，保存源单
                            UpBillEnableWBSaveHelper.saveSrcBills(changeModel, srcBill.getDataEntityType().getName(), new DynamicObject[]{srcBill});
                            logger.info("委外订单，二次定版成功.");
                        }
                    }

                }
            }

        }
    }

    /**
     * 将变更类型为作废的分录行的可回写字段反写到源单对应分录行
     *
     * @param xBill 变更单
     * @param srcBill 源单
     * @param entryEntityName 要反写的分录集合字段名称
     * @param changeTypeField 分录行变更类型字段
     * @param srcIdField 分录行对应源单分录id的字段
     */
    private void processCancelEntry(DynamicObject xBill, DynamicObject srcBill, String entryEntityName,
                                    String changeTypeField, String srcIdField) {
        // Source rows are matched by their id against the change row's entrysrcid.
        DynamicObjectCollection srcBillEntry = srcBill.getDynamicObjectCollection(entryEntityName);
        DynamicObjectCollection xBillEntry = xBill.getDynamicObjectCollection(entryEntityName);
        // Only the property names returned by getCanWritebackProperty for this entry are copied;
        // all other source fields stay as they were.
        String[] enableEntryPropertys = ChangeModelHelper.getCanWritebackProperty(xBill.getDynamicObjectType(),
                entryEntityName);

        for (DynamicObject xRow : xBillEntry) {
            String entryChangeType = xRow.getString(changeTypeField);
            // Rows with any other change type are not copied.
            if (CANCEL_TYPE.equals(entryChangeType)) {
                for (DynamicObject row : srcBillEntry) {
                    if (row.getLong("id") == xRow.getLong(srcIdField)) {
                        for (String entryProperty : enableEntryPropertys) {
                            row.set(entryProperty, xRow.get(entryProperty));
                        }
                        // Stops at the first matching source row, so each cancelled change row
                        // updates at most one source row.
                        break;
                    }
                }
            }
        }
    }
}
