/*
 * Exposes a POST endpoint that sets the fcoopstatus column of an entity's main table to C for the
 * success ids and to D for the fail ids. It first checks that the entity has a coopstatus property
 * and otherwise returns error 999 without touching the database. Both updates run in a new
 * transaction and commit or roll back together. Any exception becomes a false status with error
 * 999 and the exception message, and success returns null data.
 */
package kd.scmc.iscc.mservice.impl;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.util.CollectionUtils;

/**
 * 供应链OpenApi接口
 */
@ApiController(desc = "供应链OpenApi接口", value = "iscc")
public class UpdateCoopStatusService implements Serializable {

    private static final long serialVersionUID = 6997307833604857925L;
    private static final Log log = LogFactory.getLog(UpdateCoopStatusService.class);

    @ApiPostMapping("updateCoopStatus")
    public CustomApiResult<Map<Long, Long>> updateCoopStatus(@ApiParam("单据类型") String entityKey,
                                                             @ApiParam("成功单据id") List<Long> successBillIds,
                                                             @ApiParam("失败单据id") List<Long> failBillIds) {
        CustomApiResult<Map<Long, Long>> result = CustomApiResult.success(null);
        log.info("updateStatus接口入参：entityKey :{}，successBillIds：{}，failBillIds：{}", entityKey, successBillIds, failBillIds);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        IDataEntityProperty iDataEntityProperty = mainEntityType.findProperty("coopstatus");
        if (null == iDataEntityProperty) {
            log.info("没有协同状态字段，无法更新。");
            result.setErrorCode("999");
            result.setStatus(false);
            result.setMessage("没有协同状态字段，无法更新。");
            return result;
        }
        // requiresNew keeps these updates in their own transaction, apart from any transaction the
        // caller holds.
        try (TXHandle h = TX.requiresNew()) {
            // 根据成功失败的单据id ，更新协同状态
            try {
                batchUpdate(mainEntityType, successBillIds, "C");
                batchUpdate(mainEntityType, failBillIds, "D");
            } catch (Exception e) {
                // If the fail-id update throws, the rollback also undoes the success-id update.
                // The rethrow lets the outer catch fill in the error result.
                h.markRollback();
                throw e;
            }
        } catch (Exception e) {
            result.setErrorCode("999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }

        return result;
    }

    private static void batchUpdate(MainEntityType mainEntityType, List<Long> billIds,
                                    String coopstatus) {
        // A null or empty list is skipped, so either list may be left out.
        if (CollectionUtils.isEmpty(billIds)) {
            return;
        }
        // The table is the entity's alias and the ids are joined into the IN list, for example
        // [101, 102] gives "fid in (101,102)". Only the status value is bound as a parameter.
        String sql = "update " + mainEntityType.getAlias() + " set fcoopstatus = ? where fid in ("
                + StringUtils.join(billIds.toArray(), ',') + ")";
        // Runs against the database chosen by the entity's own route key.
        DB.execute(new DBRoute(mainEntityType.getDBRouteKey()), sql, new Object[] {coopstatus});
    }
}
