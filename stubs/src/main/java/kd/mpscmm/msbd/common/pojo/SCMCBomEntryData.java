// Replacement for the shared module: one component of an expanded BOM.
package kd.mpscmm.msbd.common.pojo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class SCMCBomEntryData {
    private Long entryMaterialId;
    private String entryMaterialNumber;
    private Date entryValidDate;
    private Date entryInvalidDate;
    private Long entryUnitId;
    private BigDecimal qty;
    private BigDecimal entryQtyNumerator;
    private BigDecimal entryQtyDenominator;
    private String entryQtyType;
    private Map<String, Object> custParam;

    public Long getEntryMaterialId() {
        return entryMaterialId;
    }

    public void setEntryMaterialId(Long entryMaterialId) {
        this.entryMaterialId = entryMaterialId;
    }

    public String getEntryMaterialNumber() {
        return entryMaterialNumber;
    }

    public void setEntryMaterialNumber(String entryMaterialNumber) {
        this.entryMaterialNumber = entryMaterialNumber;
    }

    public Date getEntryValidDate() {
        return entryValidDate;
    }

    public void setEntryValidDate(Date entryValidDate) {
        this.entryValidDate = entryValidDate;
    }

    public Date getEntryInvalidDate() {
        return entryInvalidDate;
    }

    public void setEntryInvalidDate(Date entryInvalidDate) {
        this.entryInvalidDate = entryInvalidDate;
    }

    public Long getEntryUnitId() {
        return entryUnitId;
    }

    public void setEntryUnitId(Long entryUnitId) {
        this.entryUnitId = entryUnitId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getEntryQtyNumerator() {
        return entryQtyNumerator;
    }

    public void setEntryQtyNumerator(BigDecimal entryQtyNumerator) {
        this.entryQtyNumerator = entryQtyNumerator;
    }

    public BigDecimal getEntryQtyDenominator() {
        return entryQtyDenominator;
    }

    public void setEntryQtyDenominator(BigDecimal entryQtyDenominator) {
        this.entryQtyDenominator = entryQtyDenominator;
    }

    public String getEntryQtyType() {
        return entryQtyType;
    }

    public void setEntryQtyType(String entryQtyType) {
        this.entryQtyType = entryQtyType;
    }

    public Map<String, Object> getCustParam() {
        return custParam;
    }

    public void setCustParam(Map<String, Object> custParam) {
        this.custParam = custParam;
    }
}
