/*
 * Adds the record's creation time, trace id and operator to the push parameter.
 * CtAutoPushConfigHelper copies these into the record row's createtime, traceid and operator
 * fields and serializes the whole object into the push parameter.
 */
package kd.scmc.iscc.common;

import java.util.Date;

/**
 * 跨租户自动下推记录：下推参数加上记录的创建时间、trace id 和操作人
 */
public class CtAutoPushRecordEntity extends CtAutoPushParam {

    private static final long serialVersionUID = 1L;

    /**
     * The Date passed to the constructor is stored as is, not copied.
     */
    private final Date createTime;
    private final String traceId;
    private final Long operatorId;

    public CtAutoPushRecordEntity(String srcBill, Long srcBillId, String srcBillNo, String tarBill, String tarBotpId,
                                  Date createTime, String traceId, Long operatorId) {
        super(srcBill, srcBillId, srcBillNo, tarBill, tarBotpId);
        this.createTime = createTime;
        this.traceId = traceId;
        this.operatorId = operatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getTraceId() {
        return traceId;
    }

    public Long getOperatorId() {
        return operatorId;
    }
}
