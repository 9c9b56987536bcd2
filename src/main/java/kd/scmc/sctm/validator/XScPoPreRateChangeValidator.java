/*
 * Stops a change bill from altering the rates of its prepay payment rows when its tax-inclusive
 * total is below the amount already paid on the source bill. validate reads the source entity and
 * source bill ids from every bill in the batch. It then runs one query over those source bills and
 * their payment rows, which fills the paid amount per bill, the rate and prepay flag per payment
 * row, and the prepay totals per bill. Each bill with a source id is then checked against these
 * maps by checkPrePayRateChanged, which adds at most one error per bill.
 */
package kd.scmc.sctm.validator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class XScPoPreRateChangeValidator  extends AbstractValidator  implements Serializable {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        Set<Long> srcBillIds = new HashSet<>(10);
        String srcBillEntity = null;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            //获取源单ID
            DynamicObject bill = dataEntity.getDataEntity();
            String sourceBillEntity = bill.getString("sourcebillentity");
            Long sourceBillId = bill.getLong("sourcebillid");
            // Only the first non-blank source entity is kept, and every collected id is later
            // queried against that one entity.
            if (StringUtils.isBlank(srcBillEntity) && StringUtils.isNotBlank(sourceBillEntity)) {
                srcBillEntity = sourceBillEntity;
            }
            if (sourceBillId != null && sourceBillId != 0L) {
                srcBillIds.add(sourceBillId);
            }
        }
        // With no source entity or no source ids, no check runs and the whole batch passes.
        if (StringUtils.isBlank(srcBillEntity) || srcBillIds == null || srcBillIds.isEmpty()) {
            return;
        }
        // 查询源单最新合计金额，最新已付款金额，最新预付款行的付款-预付比例
        QFilter idFilter = new QFilter("id", "in", srcBillIds);
        // Holds prepay totals per source bill. Example: bill 7 with prepay rows of 100 and 50 and
        // a non-prepay row of 200 ends with 150 here, which is published as option variable
        // 7sumprepayamount = "150".
        Map<Long, BigDecimal> sumPayAmount = new HashMap<>(10);
        Map<Long, BigDecimal> srcBillPaidAmountMap = new HashMap<>(10);
        // Keyed by source payment row id rather than bill id, because change payment rows link
        // back through payentrysrcid.
        Map<Long, Map<String, Object>> srcBillPayEntryMap = new HashMap<>(10);

        // The query yields one row per source payment row, so a bill with three payment rows
        // writes its paidallamount three times.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), srcBillEntity,
                "id,totalallamount,paidallamount," +
                        "billentry_pay.id payentryid,billentry_pay.payamount as payamount,billentry_pay.payrate payrate,billentry_pay.isprepay isprepay", new QFilter[]{idFilter}, null)) {
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                BigDecimal paidallamount = row.getBigDecimal("paidallamount");
                srcBillPaidAmountMap.put(id, paidallamount);
                Long payentryid = row.getLong("payentryid");
                BigDecimal payamount = row.getBigDecimal("payamount");
                BigDecimal payrate = row.getBigDecimal("payrate");
                Boolean isprepay = row.getBoolean("isprepay");
                Map<String, Object> map = new HashMap<>(3);
                map.put("payrate", payrate);
                map.put("isprepay", isprepay);
                srcBillPayEntryMap.put(payentryid, map);

                if (isprepay != null && isprepay) {
                    BigDecimal sum = sumPayAmount.get(id) == null ? BigDecimal.ZERO : sumPayAmount.get(id);
                    sum = sum.add(payamount);
                    sumPayAmount.put(id, sum);
                }
            }
            //动态设置校验内的变量参数
            sumPayAmount.entrySet().forEach(entry -> getOption().setVariableValue(entry.getKey() + "sumprepayamount", entry.getValue().toString()));
        }
        // An empty map means none of the source bills were found, and every bill then passes.
        if (srcBillPaidAmountMap.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject xbill = dataEntity.getDataEntity();
            Long sourceBillId = xbill.getLong("sourcebillid");
            // A bill whose source id was not returned by the query still gets checked, with a null
            // paid amount.
            if (sourceBillId != null && Long.compare(sourceBillId, 0L) != 0) {
                this.checkPrePayRateChanged(dataEntity,sourceBillId,srcBillPaidAmountMap, srcBillPayEntryMap);
            }
        }
    }

    /**
     * If the total or the paid amount is null, the amount test does not return and the rows are
     * checked. Example: total 800 against paid 1000 goes on to the row test, while total 1000
     * against paid 1000 passes at once.
     */
    private void checkPrePayRateChanged(ExtendedDataEntity dataEntity, Long sourceBillId, Map<Long, BigDecimal> srcBillPaidAmountMap , Map<Long, Map<String, Object>> srcBillPayEntryMap ) {
        //价税合计>=已付款金额，返回
        DynamicObject xbill = dataEntity.getDataEntity();
        BigDecimal xTotalAmount = xbill.getBigDecimal("totalallamount");
        BigDecimal srcPaidAmount = srcBillPaidAmountMap.get(sourceBillId);
        if (xTotalAmount != null && srcPaidAmount != null &&  xTotalAmount.compareTo(srcPaidAmount) >= 0) {
            return;
        }
        //X单统计付款行预付行付款比例
        DynamicObjectCollection xPayEntrys = xbill.getDynamicObjectCollection("billentry_pay");
        // 预付行无源单行、源单行非预付或付款比例与源单不同，校验不通过，返回。
        if (xPayEntrys != null && !xPayEntrys.isEmpty()) {
            //循环付款明细如有预付款操作
            boolean hasIsPrePayEntry = false;
            // A bill with no prepay rows passes even when its total is below the paid amount.
            for (int i=0; i < xPayEntrys.size(); i++) {
                DynamicObject xpayEntry = xPayEntrys.get(i);
                boolean isPrePay =xpayEntry.getBoolean("isprepay");
                if (isPrePay) {
                    hasIsPrePayEntry = true;
                    break;
                }
            }
            if(!hasIsPrePayEntry){
               return;
            }

            String msg =String.format(ResManager.loadKDString("单据编号%1$s，价税合计小于订单已付金额，不允许变更付款计划预付行的付款比例。", "XScPoPreRateChangeValidator_0", "scmc-sctm"), xbill.getString("changebillno"));
            //以下逻辑为校验未通过
            for (int i=0; i < xPayEntrys.size(); i++) {
                DynamicObject xpayEntry = xPayEntrys.get(i);
                boolean isPrePay =xpayEntry.getBoolean("isprepay");
                if(isPrePay){
                    Long sourceEntryId = xpayEntry.getLong("payentrysrcid");
                    // A prepay row that is not linked to any source payment row fails.
                    if(sourceEntryId == null || sourceEntryId.equals(0L)){
                        addMessage(dataEntity,msg, ErrorLevel.Error);
                        return;
                    }
                    BigDecimal xPayRate = xpayEntry.getBigDecimal("payrate");
                    // A null map means the linked row is not among the queried source payment
                    // rows, which also fails.
                    Map<String,Object> map =  srcBillPayEntryMap.get(sourceEntryId);
                    if(map == null){
                        addMessage(dataEntity,msg, ErrorLevel.Error);
                        return;
                    }
                    Object isprepay =map.get("isprepay");
                    Object payrate =map.get("payrate");
                    // Fails when the source row is not prepay or the rates differ by compareTo, so
                    // 20 and 20.00 match while 30 against 20 fails. A null flag or a null rate
                    // skips that part of the test.
                    if(isprepay instanceof Boolean && !(Boolean) isprepay || (payrate instanceof  BigDecimal && xPayRate != null && xPayRate.compareTo((BigDecimal) payrate) != 0 )){
                        addMessage(dataEntity,msg, ErrorLevel.Error);
                        return;
                    }
                }

            }

        }
    }

}
