/*
 * Runs a queued list of operations against one bill as a compensation-service step, with
 * idempotency handled at the whole-transaction level. doExecute reads the entity number, bill id,
 * a JSON list of operation keys and a log id from the CommonParam. For each operation it reloads
 * the bill's status and skips the operation if statusMap requires a different status. Otherwise it
 * runs the operation through OpHelper and marks the log row "D" on success or "C" on failure. If
 * the bill can no longer be loaded, the whole run stops and returns null.
 */
package kd.scmc.iscc.mservice.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.iscc.business.DefaultEcServiceIdempotentProperties;
import kd.scmc.iscc.business.billrelupdate.BillRelUpdateLogHelper;
import kd.scmc.iscc.business.billrelupdate.OpHelper;

/**
 * 跨租户订单关联数据更新
 */
//ECService  实现接口IdempotentService 使用整体幂等性事务
public class BillRelUpdateExeOpService extends BaseECService implements IdempotentService {

    /**
     * Operations present in statusMap only run when the bill is in the mapped status. Any
     * operation not listed here runs whatever the status is.
     */
    public BillRelUpdateExeOpService() {
        // 暂存、提交：待提交
        statusMap.put("save", "A");
        statusMap.put("submit", "A");

        // 审核：已审核
        statusMap.put("audit", "B");
    }

    private static final Log log = LogFactory.getLog(BillRelUpdateExeOpService.class);
    /**
     * Field initializers run before the constructor body, so this map already exists when the
     * constructor adds its entries.
     */
    Map<String, String> statusMap = new HashMap<>(4);

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object lastReturn) {
        // Builds the idempotency properties by passing the class name and the raw parameter object
        // to the shared helper.
        return DefaultEcServiceIdempotentProperties.generate(this.getClass().getName(), param);
    }

    @Override
    protected DtxResponse doExecute(Object param, Object lastReturn) throws Exception {
        CommonParam commonParam = (CommonParam)param;
        String entityNumber = commonParam.getString("entityNumber");
        Long billid = commonParam.getLong("billid");
        List<String> todoOpList = SerializationUtils.fromJsonStringToList(commonParam.getString("todoOpList"), String.class);
        Long logId = commonParam.getLong("logId");
        // Built once and reused for every reload inside the loop.
        QFilter qFilter = new QFilter("id", "=", billid);

        BillEntityType billEntityType = (BillEntityType)EntityMetadataCache.getDataEntityType(entityNumber);
        // Looks up the status field name from the entity metadata, so only that one field is
        // loaded for each check.
        String statusField = billEntityType.getBillStatus();

        for(String todoOp : todoOpList) {
            // The bill is reloaded on each pass, so every status check sees the effect of the
            // operation run before it.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(entityNumber, statusField, qFilter.toArray());
            if (null == bill) {
                log.info("业务单据[{}]可能已被删除，无法查询。", billid);
                return null;
            }
            String status = bill.getString(statusField);

            if (this.statusMap.containsKey(todoOp)) {
                if (!status.equals(this.statusMap.get(todoOp))) {
                    log.info("待执行操作[{}]与状态[{}]不匹配", todoOp, status);
                    continue;
                }
            }

            // Exceptions are caught for each operation, so a failure does not stop later
            // operations. Every operation reports to the same logId.
            try {
                OpHelper.executeOperate(entityNumber, new Object[] {billid}, todoOp);
                BillRelUpdateLogHelper.updateLogSuccessStatus(logId, "D", "");
            } catch (Exception e) {
                log.info("操作执行失败:", e);
                BillRelUpdateLogHelper.updateLogFailStatus(logId, "C", e.getMessage());
            }
        }

        return null;
    }
}
