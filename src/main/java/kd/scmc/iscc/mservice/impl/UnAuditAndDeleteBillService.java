/*
 * Exposes a POST endpoint that takes a form id and a list of bill ids, unaudits the bills with
 * status C, unsubmits those with status B, and then deletes every bill found. All of this runs in
 * one transaction. doOpAction reads id and billstatus once and runs the three operations in that
 * order, stopping at the first one that fails. unAuditAndDelete marks the transaction for rollback
 * on a failed result or an exception, and returns the last OperationResult serialized as JSON.
 */
package kd.scmc.iscc.mservice.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.scmc.iscc.ism.common.utils.OperationUtil;

/**
 * 跨租户反审核并删除单据接口
 */
@ApiController(desc = "跨租户反审核并删除单据接口", value = "iscc")
public class UnAuditAndDeleteBillService implements Serializable {

  private static final Log log = LogFactory.getLog(UnAuditAndDeleteBillService.class);

  /**
   * Error code set only when doOpAction throws; a failed operation result leaves the error code
   * unset.
   */
  private static final String ERR_CODE_SYS_EX = "999";


  private static final long serialVersionUID = -5909735137573566119L;

  @ApiPostMapping("unAuditAndDelete")
  public CustomApiResult<Object> unAuditAndDelete(@ApiParam("单据标识") String formId,
      @ApiParam("单据id集合") List<Long> billIds) {
    log.info("unAuditAndDelete参数：formId:" + formId + ",billIds:" + billIds);
    CustomApiResult<Object> result = new CustomApiResult<>();
    // TX.required joins the caller's transaction or starts one, so marking rollback also undoes an
    // unaudit or unsubmit that already succeeded when a later step fails.
    try (TXHandle h = TX.required("unAuditAndDelete_" + formId)) {
      try {
        OperationResult operationResult = doOpAction(formId, billIds);
        // The status and message come from whichever operation ran last, since doOpAction returns
        // at the first failure.
        if (!operationResult.isSuccess()) {
          h.markRollback();
        }
        result.setStatus(operationResult.isSuccess());
        result.setMessage(operationResult.getMessage());
        result.setData(SerializationUtils.toJsonString(operationResult));
        return result;
      } catch (Exception e) {
        log.info("unAuditAndDelete失败：" + e);
        h.markRollback();
        result.setStatus(false);
        result.setMessage(ExceptionUtils.getExceptionStackTraceMessage(e));
        result.setErrorCode(ERR_CODE_SYS_EX);
        return result;
      }
    }
  }

  private OperationResult doOpAction(String billEntity, List<Long> billIds) {
    OperationResult operationResult = new OperationResult();
    // With null or no ids, no query or operation runs and a new OperationResult is returned as is.
    if (billIds == null || billIds.isEmpty()) {
      return operationResult;
    }
    // Ids with no matching row are dropped, and the row limit equals the number of ids given; if
    // no id matches, no operation runs.
    try (DataSet dataSet = QueryServiceHelper.queryDataSet("UnAuditAndDeleteBillService",
        billEntity, "id,billstatus", new QFilter[] {new QFilter("id", "in", billIds)}, "id",
        billIds.size())) {
      if (dataSet.hasNext()) {
        OperateOption operateOption = OperationUtil.getBackCallsOption();
        // The same option object, carrying this variable, is passed to the unaudit, unsubmit and
        // delete operations.
        operateOption.setVariableValue("ischeckctbotplk", "false");
        // 收集已审核的单据
        try (DataSet auditDataSet =
            dataSet.copy().filter("billstatus = 'C'")) {
          // Both status filters work on copies of the first query's rows, so they see statuses as
          // they were read, not as they are after the unaudit step.
          if (auditDataSet.hasNext()) {
            List<Long> auditedBillIds = new ArrayList<>();
            auditDataSet.forEach(row -> auditedBillIds.add(row.getLong("id")));
            auditDataSet.close();
            // A failed unaudit returns at once, so no unsubmit or delete runs.
            operationResult = OperationServiceHelper.executeOperate("unaudit", billEntity,
                auditedBillIds.toArray(), operateOption);
            if (!operationResult.isSuccess()) {
              return operationResult;
            }
          }
        }

        // 收集已提交的单据
        try (DataSet submitDataSet =
            dataSet.copy().filter("billstatus = 'B'")) {
          if (submitDataSet.hasNext()) {
            List<Long> submittedBillIds = new ArrayList<>();
            submitDataSet.forEach(row -> submittedBillIds.add(row.getLong("id")));
            submitDataSet.close();
            // A failed unsubmit returns before the delete.
            operationResult = OperationServiceHelper.executeOperate("unsubmit", billEntity,
                submittedBillIds.toArray(), operateOption);
            if (!operationResult.isSuccess()) {
              return operationResult;
            }
          }
        }
        // Every id found is deleted whatever its status, including ids that were not in status B
        // or C.
        List<Long> deleteBillIds = new ArrayList<>();
        dataSet.forEach(row -> deleteBillIds.add(row.getLong("id")));
        dataSet.close();
        operationResult = OperationServiceHelper.executeOperate("delete", billEntity,
            deleteBillIds.toArray(), operateOption);
      }
    }
    // For an empty query result this is still the new, untouched OperationResult.
    return operationResult;
  }
}
