/*
 * Runs one cross-tenant auto-push as an idempotent compensation-service step. doExecute decodes a
 * Base64-serialized CtAutoPushParam and executes the push. On success it writes status "D" with
 * the target bill ids to the record row. On failure it writes status "C" with the error text and
 * then rethrows. In every case, the finally block updates the source bill's coop status in its own
 * transaction. getIdempotentProperties hashes the class name, record id and source bill id into a
 * database-stored key that lasts 72 hours.
 */
package kd.scmc.iscc.mservice.impl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Date;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategyEnum;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.scmc.iscc.business.CtAutoPushServiceHelper;
import kd.scmc.iscc.common.CtAutoPushParam;
import kd.scmc.iscc.common.util.UpdateCoopStatusUtils;

public class CtAutoPushServiceImpl extends BaseECService implements IdempotentService {

    /**
     * Parameter order is status, trace id, start time, end time, short error, full error, short
     * target ids, full target ids and record id. Every execution adds one to fexeccount.
     */
    public static final String updateSql = "update t_iscc_ctautopush_record set" +
            " fexecstatus=?,fexectraceid=?,fexectime=?,fexecendtime=?,ferrormsg=?,ferrormsg_tag=?,ftarbillids=?," +
            "ftarbillids_tag=?" +
            ",fexeccount=fexeccount + 1 " +
            " where fid = ?";

    Log log = LogFactory.getLog(CtAutoPushServiceImpl.class);

    @Override
    protected DtxResponse doExecute(Object param, Object preResult) throws Exception {
        CommonParam commonParam = (CommonParam) param;

        String pushParamStr = commonParam.getString("pushParam");
        CtAutoPushParam pushParam = (CtAutoPushParam) SerializationUtils.deSerializeFromBase64(pushParamStr);

        // A parameter that decodes to null ends the call with no database writes.
        if (pushParam == null) {
            return null;
        }

        String traceId = RequestContext.get().getTraceId();
        DBRoute dbRoute = new DBRoute("scm");
        Date execTime = new Date();

        log.info("跨租户自动推单服务开始执行，源单单据编号：{}，botp id：{}", pushParam.getSrcBillNo(), pushParam.getTarBotpId());

        // Starts as "C" for success and becomes "D" on failure. The finally block writes whichever
        // value is current.
        String coopStatus = "C";
        // 执行下推操作。
        try {
            Set<Long> succeedTarBillIds = CtAutoPushServiceHelper.execPush(pushParam);

            // The set's toString gives text like "[101, 102]". Only the first 200 characters go to
            // ftarbillids, while ftarbillids_tag gets the whole string. Example: 250 characters
            // yields 200 in one column and 250 in the other.
            String tarBillIdsStr = CollectionUtils.isEmpty(succeedTarBillIds) ? "" : succeedTarBillIds.toString();
            String tarBillIdsSubStr = tarBillIdsStr.length() > 200 ? tarBillIdsStr.substring(0, 200)
                    : tarBillIdsStr;
            // 更新自动推单记录
            DB.execute(dbRoute, updateSql,
                    new Object[]{"D", traceId, execTime, new Date(), " ", " ", tarBillIdsSubStr,
                            tarBillIdsStr, pushParam.getId()});
        } catch (Exception e) {
            log.error("跨租户自动推单服务执行异常：", e);
            // 过长的错误信息，需要截取
            String fullErrorMsg = e.getMessage();
            // A single space is written instead of an empty string when the exception has no
            // message.
            String errorMsg = " ";

            if (fullErrorMsg != null) {
                // The message is capped at 2000 characters for the tag column, and the short
                // column takes the first 200 of that. Example: a 3000-character message is stored
                // as 2000 and 200 characters.
                if (fullErrorMsg.length() > 2000) {
                    fullErrorMsg = fullErrorMsg.substring(0, 2000);
                }

                errorMsg = fullErrorMsg.length() > 200 ? fullErrorMsg.substring(0, 200) : fullErrorMsg;
            }
            coopStatus = "D";
            // requiresNew commits the failure status in a separate transaction. This keeps it from
            // being rolled back along with the enclosing work when the exception is rethrown.
            try (TXHandle handle = TX.requiresNew()) {
                // 更新自动推单状态为异常状态
                DB.execute(dbRoute, updateSql,
                        new Object[]{"C", traceId, execTime, new Date(), errorMsg, fullErrorMsg, " ", " ",
                                pushParam.getId()});
            }
            // Rethrowing lets the compensation framework see the failure once the record has been
            // marked.
            throw e;
        } finally {
            // This runs in its own transaction after either branch, so the coop status is written
            // whether the push succeeded or failed.
            try (TXHandle handle = TX.requiresNew()) {
                UpdateCoopStatusUtils.updateCoopStatus(pushParam.getSrcBill(), pushParam.getSrcBillId(), coopStatus);
            }
        }

        return null;
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object preResult) {
        CommonParam commonParam = (CommonParam) param;
        String pushParamStr = commonParam.getString("pushParam");
        CtAutoPushParam pushParam = (CtAutoPushParam) SerializationUtils.deSerializeFromBase64(pushParamStr);

        Long recordId = pushParam.getId();

        // The key is the class name, the record id and the source bill id joined by "#".
        String keyStr = this.getClass().getName() + "#" + recordId + "#" + pushParam.getSrcBillId();

        IdempotentProperties idemProp = new IdempotentProperties();
        idemProp.setIdempotentKey(encode(keyStr));
        // 259200000 ms is 72 × 3600 × 1000, which is 72 hours.
        idemProp.setAlivedTime(259200000L); // 幂等键存活时长 72 hours
        idemProp.setDbRoute(new DBRoute("scm"));
        idemProp.setStorageStrategy(StorageStrategyEnum.DB);

        // QUICK_RETURN is the concurrency policy applied when a call with the same key is already
        // running.
        idemProp.setConcurrentPolicy(ConcurrentPolicyEnum.QUICK_RETURN);
        return idemProp;
    }

    /**
     * Hashes the key with SHA-256 and URL-safe Base64-encodes the 32-byte digest. The result is
     * always a 44-character string, whatever the length of the input.
     */
    private String encode(String message) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(message.getBytes(StandardCharsets.UTF_8));
            byte[] computation = digest.digest();
            return Base64.getUrlEncoder().encodeToString(computation);
        } catch (NoSuchAlgorithmException e) {
            throw new KDBizException(e, new ErrorCode("",
                    String.format("CtAutoPushServiceImpl#encode:[%s]" +
                            " args:[%s]", e.getMessage(), message)));
        }
    }
}
