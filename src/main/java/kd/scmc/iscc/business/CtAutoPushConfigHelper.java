/*
 * Turns a source bill type and a set of its bill ids into saved cross-tenant auto-push records,
 * plus the serialized parameters used to run them. The constructor fixes the entity number, trace
 * id, operator and bill ids shared by every call. Callers use loadConfig to get the enabled
 * configurations for that source. For each configuration, getPushParam builds one record per bill.
 * saveRecords then persists the records with execution status A and writes each new id back, and
 * buildParam wraps each record as Base64. saveRecords must run before buildParam, because the id
 * is set only there and the serialized record would otherwise carry a null id.
 */
package kd.scmc.iscc.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.iscc.common.CtAutoPushRecordEntity;

/**
 * 跨租户自动下推：读取配置，生成并保存下推记录，组装下推参数
 */
public class CtAutoPushConfigHelper {

    private static final String CONFIG = "iscc_ctautopush_cfg";
    private static final String RECORD = "iscc_ctautopush_record";

    private final String entityNumber;
    private final String traceId;
    private final Long operatorId;
    private final List<Long> billIds;

    public CtAutoPushConfigHelper(String entityNumber, String traceId, Long operatorId, List<Long> billIds) {
        this.entityNumber = entityNumber;
        this.traceId = traceId;
        this.operatorId = operatorId;
        this.billIds = billIds;
    }

    /** 源单为该单据的已启用配置 */
    public Collection<DynamicObject> loadConfig() {
        // Both conditions must hold, so a configuration for this source with enable false is never
        // returned.
        QFilter filter = new QFilter("srcbill", "=", entityNumber).and("enable", "=", Boolean.TRUE);
        return Arrays.asList(BusinessDataServiceHelper.load(CONFIG, "srcbill,tarbill,botpid", filter.toArray()));
    }

    /** 该配置下每张单据一条记录 */
    public List<CtAutoPushRecordEntity> getPushParam(DynamicObject pushCfg, Date createTime) {
        // Only billno is loaded. An id in billIds with no matching bill yields no record, so the
        // result can be shorter than billIds.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityNumber, "billno",
                new QFilter("id", "in", billIds).toArray());
        List<CtAutoPushRecordEntity> records = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // Each record takes tarbill and botpid from the configuration and createTime, traceId
            // and operatorId from the caller and this helper, so all records of one call share
            // those four values.
            records.add(new CtAutoPushRecordEntity(entityNumber, (Long) bill.getPkValue(), bill.getString("billno"),
                    pushCfg.getString("tarbill"), pushCfg.getString("botpid"), createTime, traceId, operatorId));
        }
        return records;
    }

    /** 保存记录（待执行 A），并把新 id 写回记录 */
    public void saveRecords(List<CtAutoPushRecordEntity> records) {
        // objs[i] corresponds to records.get(i); the id write-back below depends on this index
        // pairing.
        DynamicObject[] objs = new DynamicObject[records.size()];
        for (int i = 0; i < objs.length; i++) {
            CtAutoPushRecordEntity record = records.get(i);
            objs[i] = BusinessDataServiceHelper.newDynamicObject(RECORD);
            objs[i].set("srcbill", record.getSrcBill());
            objs[i].set("srcbillid", record.getSrcBillId());
            objs[i].set("srcbillno", record.getSrcBillNo());
            objs[i].set("tarbill", record.getTarBill());
            objs[i].set("botpid", record.getTarBotpId());
            objs[i].set("execstatus", "A");
            objs[i].set("createtime", record.getCreateTime());
            objs[i].set("traceid", record.getTraceId());
            objs[i].set("operator", record.getOperatorId());
        }
        // All rows are saved in one call, and the primary keys read back below are the ones this
        // save assigns.
        SaveServiceHelper.save(objs);
        for (int i = 0; i < objs.length; i++) {
            records.get(i).setId((Long) objs[i].getPkValue());
        }
    }

    /** 每条记录一个 {"pushParam": 序列化的下推参数} */
    public List<Map<String, Object>> buildParam(List<CtAutoPushRecordEntity> records) {
        List<Map<String, Object>> params = new ArrayList<>(records.size());
        for (CtAutoPushRecordEntity record : records) {
            // The map is an immutable single-entry map, so a caller that needs more keys must copy
            // it, as the test does with putAll.
            params.add(Collections.singletonMap("pushParam", SerializationUtils.serializeToBase64(record)));
        }
        return params;
    }
}
