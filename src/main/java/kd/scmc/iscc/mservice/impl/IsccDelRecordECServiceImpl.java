/*
 * A scheduled-task entry point that deletes ISCC record rows. It reads the form id, operation and
 * bill ids from the CommonParam and fills in a user id when the request context has none. It then
 * calls the delete helper inside its own new transaction, which is rolled back and rethrown on any
 * exception.
 */
package kd.scmc.iscc.mservice.impl;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.iscc.business.IsccServiceHelper;

/**
 * ISCC 记录表 定时任务删除
 */
public class IsccDelRecordECServiceImpl extends BaseECService {


    private static final Log log = LogFactory.getLog(IsccDelRecordECServiceImpl.class);

    @Override
    protected DtxResponse doExecute(Object param, Object preResult) throws Exception {
        CommonParam commonParam = (CommonParam) param;
        // This is an unchecked cast; the value must already be a List of Long ids.
        List<Long> billIds = (List<Long>) commonParam.get("billIds");
        String formId = (String) commonParam.get("formId");
        String op = (String) commonParam.get("op");
        log.info("IsccDelRecordECServiceImpl接口参数类型： formId =" + formId + ", op = " + op + ", billIds = " + billIds);
        RequestContext requestContext = RequestContext.get();
        // The task may run without a logged-in user, so user id "1" is set before the helper runs.
        if (requestContext.getUserId() == null) {
            requestContext.setUserId("1");
        }
        // markRollback before rethrowing ensures none of the partial deletes commit when the
        // helper fails.
        try (TXHandle tx = TX.requiresNew("kd.scmc.iscc.mservice.impl.IsccDelRecordECServiceImpl.doExecute")) {
            try {
                IsccServiceHelper.delIsccRecordByTask(formId, op, billIds);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        return null;
    }
}
