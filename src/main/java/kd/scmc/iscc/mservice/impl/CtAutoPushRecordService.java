/*
 * Turns a batch of bills into auto-push records. The helper is built once with the entity, trace
 * id, operator and bill ids. Its configs are loaded, and each config is expanded into push
 * records. All the records are then saved and converted into push parameter maps. If no config
 * exists, null is returned and nothing is saved.
 */
package kd.scmc.iscc.mservice.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.iscc.business.CtAutoPushConfigHelper;
import kd.scmc.iscc.common.CtAutoPushRecordEntity;

public class CtAutoPushRecordService {


    /**
     * 生成订单生成下推计划记录
     *
     * @param entityNumber 签订类单据标识
     * @param billIds 单据id列表
     * @param traceId trace id
     * @param operatorId 操作人id
     *
     * @return 下推信息Parm
     */
    public List<Map<String, Object>> genAutoPushRecord(String entityNumber, List<Long> billIds, String traceId,
                                                       Long operatorId){

        // This single helper instance is used for loading, expanding, saving and building the
        // parameters, so every later call works with the same context.
        CtAutoPushConfigHelper configHelper = new CtAutoPushConfigHelper(entityNumber, traceId, operatorId, billIds);
        // 加载自动下推配置
        Collection<DynamicObject> pushCfgs = configHelper.loadConfig();
        // Returns null rather than an empty list when there is no config.
        if (pushCfgs == null || pushCfgs.isEmpty()) {
            return null;
        }

        List<CtAutoPushRecordEntity> resultRecords = new ArrayList<>(pushCfgs.size());
        // One timestamp is shared by every record produced in this batch.
        Date createTime = new Date();
        for (DynamicObject pushCfg : pushCfgs) {
            // 获取订单改变影响的下推参数
            List<CtAutoPushRecordEntity> pushParams = configHelper.getPushParam(pushCfg, createTime);

            // A config that yields null adds nothing to the batch.
            if (pushParams != null) {
                resultRecords.addAll(pushParams);
            }
        }

        // 保存下推日志
        configHelper.saveRecords(resultRecords);

        // Builds the parameters only from the records that were just saved.
        return configHelper.buildParam(resultRecords);
    }
}
