/*
 * Runs a named operation on the given bill ids with back-call options and throws a KDBizException
 * carrying the result message when the operation does not succeed.
 */
package kd.scmc.iscc.business.billrelupdate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.iscc.ism.common.utils.OperationUtil;

public class OpHelper {

    public static void executeOperate(String entityNumber, Object[] ids, String op) {
        OperationResult result = OperationServiceHelper.executeOperate(op, entityNumber, ids,
                OperationUtil.getBackCallsOption());
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
