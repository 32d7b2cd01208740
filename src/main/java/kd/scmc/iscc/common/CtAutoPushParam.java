/*
 * Serializable carrier for one push. The source bill type, source id, source number, target bill
 * type and conversion rule id are fixed at construction, and an id is set later, once the matching
 * record is saved.
 */
package kd.scmc.iscc.common;

import java.io.Serializable;

/**
 * 跨租户自动下推参数：一条下推记录及其源单、目标单和转换规则
 */
public class CtAutoPushParam implements Serializable {

    /**
     * Kept fixed so that Base64 strings produced by buildParam still deserialize after the class
     * is recompiled.
     */
    private static final long serialVersionUID = 1L;

    /**
     * null until setId is called; CtAutoPushConfigHelper.saveRecords sets it from the saved
     * record's primary key.
     */
    private Long id;
    private final String srcBill;
    private final Long srcBillId;
    private final String srcBillNo;
    private final String tarBill;
    private final String tarBotpId;

    public CtAutoPushParam(String srcBill, Long srcBillId, String srcBillNo, String tarBill, String tarBotpId) {
        this.srcBill = srcBill;
        this.srcBillId = srcBillId;
        this.srcBillNo = srcBillNo;
        this.tarBill = tarBill;
        this.tarBotpId = tarBotpId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSrcBill() {
        return srcBill;
    }

    public Long getSrcBillId() {
        return srcBillId;
    }

    public String getSrcBillNo() {
        return srcBillNo;
    }

    public String getTarBill() {
        return tarBill;
    }

    public String getTarBotpId() {
        return tarBotpId;
    }
}
