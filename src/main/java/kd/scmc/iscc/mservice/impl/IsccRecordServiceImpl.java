/*
 * Implements the record service. The add and delete methods each wrap the matching task helper in
 * a new transaction that rolls back on failure. canIsccRecordBillIds loads the service configs
 * that match the bill type, group and operation. It ORs their stored filters together and queries
 * which of the given bills satisfy them. getIsRecordBillIds runs that check for the "IsccRecord"
 * group and then removes ids that already have a row in iscc_collaborarecord.
 */
package kd.scmc.iscc.mservice.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.iscc.business.FilterParser;
import kd.scmc.iscc.business.IsccServiceHelper;
import kd.scmc.iscc.mservice.IsccRecordService;

public class IsccRecordServiceImpl implements IsccRecordService {

    private static final Log logger = LogFactory.getLog(IsccRecordServiceImpl.class.getName());

    /**
     * 添加记录表
     * @param formId form id
     * @param op operation
     * @param billIds bill ids
     */
    @Override
    public void addIsccRecords(String formId, String op, List<Long> billIds) {
        // A new transaction isolates the inserts, so a rollback here does not undo the caller's
        // work.
        try (TXHandle tx = TX.requiresNew("kd.scmc.iscc.mservice.impl.IsccRecordServiceImpl.addIsccRecords")) {
            try {
                IsccServiceHelper.addIsccRecordByTask(formId, op, billIds);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 删除中间记录表
     * @param formId form id
     * @param op operation
     * @param billIds op bill ids
     */
    @Override
    public void delIsccRecords(String formId, String op, List<Long> billIds) {
        // Uses the same isolation and rollback-then-rethrow pattern as the add method.
        try (TXHandle tx = TX.requiresNew("kd.scmc.iscc.mservice.impl.IsccRecordServiceImpl.delIsccRecords")) {
            try {
                IsccServiceHelper.delIsccRecordByTask(formId, op, billIds);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 根据业务单据参数，过滤配置表中单据参数，获取满足配置要求的单据id
     * @param serviceNumber 记录表服务编码
     * @param billName 业务单据标识
     * @param billIds 业务单据id
     * @param opName 业务操作
     * @return 满足配置要求的单据id
     */
    @Override
    public List<Long> canIsccRecordBillIds(String serviceNumber, String billName, List<Long> billIds, String opName) {
        // 返回值
        List<Long> recordIdList = new ArrayList<>(billIds.size());

        //按单据、服务分组编码和操作类型查询服务配置
        QFilter serviceCfgQF = new QFilter("billobject", "=", billName);
        serviceCfgQF.and("group.number", "=", serviceNumber);
        // Uses a like match on the operation field, so a config whose operation text contains
        // opName is selected.
        serviceCfgQF.and(QFilter.like("billoperation", opName));
        //查询记录表服务配置
        Map<Object, DynamicObject> serviceCfgMap = BusinessDataServiceHelper.loadFromCache("iscc_servicecfg",
            "filter_value_tag", serviceCfgQF.toArray());
        // With no matching config, an empty list comes back and the bill table is never queried.
        if (serviceCfgMap.isEmpty()) {
            return recordIdList;
        }
        //取传入的单据id
        QFilter idFilter = new QFilter("id", "in", billIds);
        //各服务配置的过滤条件取并集
        QFilter parseFilter = null;
        // The first config's filter becomes the base and the others are ORed into it. A bill
        // therefore qualifies if it satisfies any one config.
        for (DynamicObject obj : serviceCfgMap.values()) {
            String filterStr = obj.getString("filter_value_tag");
            QFilter qFilter = FilterParser.parseFilter(filterStr, billName);
            if (parseFilter == null) {
                parseFilter = qFilter;
            } else {
                parseFilter.or(qFilter);
            }
        }
        String algoKey = "kd.scmc.iscc.mservice.impl.IsccRecordServiceImpl.canIsccRecordBillIds";
        // The final filter is id in billIds AND (filter1 OR filter2 …). Only the id column is
        // read.
        try (DataSet billDatas = QueryServiceHelper.queryDataSet(algoKey, billName, "id",
                idFilter.and(parseFilter).toArray(), null)) {
            while (billDatas.hasNext()) {
                recordIdList.add(billDatas.next().getLong("id"));
            }
        }
        // An empty result returns early, skipping the log line.
        if (recordIdList.isEmpty()) {
            return recordIdList;
        }
        logger.info("满足要求的单据id为： " + recordIdList);
        return recordIdList;
    }

    /**
     * 获取满足记录表配置且尚未记录的单据id
     * @param billName 业务单据标识
     * @param billIds 单据id
     * @param opName 业务操作
     * @return 需要插入到记录表的单据id
     */
    @Override
    public List<Long> getIsRecordBillIds(String billName, List<Long> billIds, String opName) {
        // Restricts the check to configs in the "IsccRecord" group.
        String recordServiceKey = "IsccRecord";
        List<Long> recordBills = canIsccRecordBillIds(recordServiceKey, billName, billIds, opName);
        if (recordBills == null || recordBills.isEmpty()) {
            return recordBills;
        }
        //查找记录表
        QFilter recordF = new QFilter("billid", "in", recordBills);
        recordF.and("billentity", "=", billName);
        String algoKey = "kd.scmc.iscc.mservice.impl.IsccRecordServiceImpl.getIsRecordBillIds";
        try (DataSet records = QueryServiceHelper.queryDataSet(algoKey,
            "iscc_collaborarecord", "billid", recordF.toArray(), null)) {
            while (records.hasNext()) {
                Row record = records.next();
                // getLong returns a Long, so remove(Object) drops it by value rather than by
                // index. Example: candidates [1, 2, 3] with bill 2 already recorded returns [1,
                // 3].
                recordBills.remove(record.getLong("billid"));
            }
        }
        return recordBills;
    }
}
