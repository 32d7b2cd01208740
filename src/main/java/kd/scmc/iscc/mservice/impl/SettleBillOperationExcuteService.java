/*
 * Serves an OpenAPI post endpoint that runs a named operation, such as submit or audit, on bills
 * of a given entity and returns the serialized operation result. excuteOperation chooses the
 * operate options. getExecuteIdList drops bills already in the status the operation leads to, and
 * doOpAction runs the operation on the remaining ids. The call runs inside a not-supported
 * transaction scope named after the operation. Failures come back as a failed result with code 999
 * and the stack trace text.
 */
package kd.scmc.iscc.mservice.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.scmc.iscc.ism.common.utils.OperationUtil;

/**
 * 跨租户单据操作执行
 **/
@ApiController(desc = "跨租户单据操作执行接口",value = "iscc")
public class SettleBillOperationExcuteService implements Serializable {

    private static final long serialVersionUID = 7398686150314541433L;
    private static final String ERR_CODE_SYS_EX = "999";

    @ApiPostMapping("excuteOperation")
    public CustomApiResult<Object> excuteOperation(@ApiParam("操作类型") String op,
                                                   @ApiParam("单据实体名") String billEntity,
                                                   @ApiParam("执行参数, billIds:操作单据id集合") Map<String, Object>  params) {
        CustomApiResult<Object> result =  new CustomApiResult<>();
        // The transaction handle is opened before any work and closed by try-with-resources, even
        // when the inner catch handles an error.
        try (TXHandle tx = TX.notSupported("BillGroupHandle-" + op)) {
            try {
                OperateOption operateOption = null;
                if("save".equals(op) || "submit".equals(op)) {
                    operateOption = OperationUtil.getBackCallsNoMutexOption();
                }else {
                    operateOption = OperationUtil.getBackCallsOption();
                }
                // The ids are read from params under the key "billIds" and cast to a list of Long
                // without a check, so the caller must send them under that key.
                List<Long> billIds = (List<Long>)params.get("billIds");
                List<Long> executeIdList = getExecuteIdList(op, billEntity, billIds);
                OperationResult opResult = doOpAction(op, billEntity, executeIdList, operateOption);
                // The operation result is returned as a JSON string, not as an object.
                result  =  CustomApiResult.success(SerializationUtils.toJsonString(opResult));
            } catch (Exception e) {
                // At this point result is still the empty object created at the start, because
                // success is only assigned after doOpAction returns.
                result.setStatus(false);
                result.setMessage(ExceptionUtils.getExceptionStackTraceMessage(e));
                result.setErrorCode(ERR_CODE_SYS_EX);
            }
        }
        return result;
    }

    /**
     * 执行单据动作，如审核、提交等操作
     * @param op
     * @param billIds
     * @param operateOption
     * @return
     */
    private OperationResult doOpAction(String op, String billEntity, List<Long> billIds, OperateOption operateOption) {
        OperationResult opResult = new OperationResult();

        // With no ids left, for example when every bill is already in its target status, nothing
        // runs and a new empty OperationResult is returned.
        if (billIds != null && billIds.size() > 0)
        {
            // 执行单据动作
            opResult = OperationServiceHelper.executeOperate(op, billEntity, billIds.toArray(new Object[0]), operateOption);
        }
        return opResult;
    }

    /**
     * 获取将要执行的操作的单据id，过滤状态已经达到目标状态的的单据
     * @return
     */
    private List<Long> getExecuteIdList(String op, String billEntity, List<Long> billIds)
    {
        // Save has no target status, so all given ids are passed through unfiltered.
        if ("save".equals(op))
        {
            return billIds;
        }

        // The status field name comes from the entity metadata, so the query fits any bill entity
        // that declares one.
        BillEntityType billEntityType = (BillEntityType) MetadataServiceHelper.getDataEntityType(billEntity);
        String billStatus = billEntityType.getBillStatus();
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(billEntity, "id," + billStatus, new QFilter[]{new QFilter("id", "in", billIds)});

        List<Long> executeIdList = new ArrayList<>();
        // Only bills found by the query are considered, so ids with no matching row are dropped.
        for (int i=0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject bill = dynamicObjectCollection.get(i);
            String status = bill.getString(billStatus);
            Long id = bill.getLong("id");

            // Example: for audit the target is "C", so a bill with status "C" is skipped and one
            // with "B" is kept. An operation not in the enum gets a target of "", so every found
            // bill with a non-empty status is kept.
            if (!OpTargetStatus.getBillStatusByOp(op).equals(status)) {
                executeIdList.add(id);
            }
        }
        return executeIdList;
    }


    /**
     * Maps each operation that is filtered to the bill status it leads to: submit gives B, audit
     * gives C, and unsubmit or unaudit give A.
     */
    private enum OpTargetStatus {

        SUBMIT("submit", "B"), UNSUBMIT("unsubmit","A"), AUDIT("audit","C"), UNAUDIT("unaudit","A");

        private String op;

        private String targetStatus;

        OpTargetStatus(String op, String targetStatus)
        {
            this.op = op;
            this.targetStatus = targetStatus;
        }

        public String getOp()
        {
            return op;
        }

        public String getTargetStatus()
        {
            return targetStatus;
        }

        /**
         * A linear search by operation code that returns "" when nothing matches. op must not be
         * null, because equals is called on it.
         */
        public static String getBillStatusByOp(String op)
        {
            String result = "";
            for (OpTargetStatus opTargetStatus : values()) {
                if (op.equals(opTargetStatus.getOp())) {
                    result = opTargetStatus.getTargetStatus();
                    break;
                }
            }
            return result;
        }

    }
}
