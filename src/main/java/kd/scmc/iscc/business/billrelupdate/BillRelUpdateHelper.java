/*
 * Writes a log row with status A, then expands the requested operation into a list of operations.
 * It passes the entity, bill id, operation list as JSON and the log id to
 * BillRelUpdateExeOpService in one CommonParam.
 */
package kd.scmc.iscc.business.billrelupdate;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.iscc.servicehelper.ServiceFactory;

/**
 * 单据关联更新：记日志，再交给 BillRelUpdateExeOpService 执行操作
 */
public class BillRelUpdateHelper {

    /**
     * The order must stay save, submit, audit, because subList takes every entry up to and
     * including the requested one.
     */
    private static final List<String> OP_CHAIN = Arrays.asList("save", "submit", "audit");

    public void assign(String entityNumber, Long billId, String operationKey) throws Exception {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("iscc_billrelupdatelog");
        log.set("entitynumber", entityNumber);
        log.set("billid", billId);
        log.set("operationkey", operationKey);
        log.set("status", "A");
        // The log is saved first because its primary key, assigned by this save, is passed on as
        // logId below.
        SaveServiceHelper.save(new DynamicObject[] {log});

        // save → submit → audit 链上的操作带上其前面的操作，其他操作单独执行
        int index = OP_CHAIN.indexOf(operationKey);
        // For example, "submit" has index 1, giving [save, submit], and "audit" gives all three.
        // "unaudit" has index -1, giving [unaudit].
        List<String> todoOpList = index < 0 ? List.of(operationKey) : OP_CHAIN.subList(0, index + 1);

        CommonParam param = new CommonParam();
        param.put("entityNumber", entityNumber);
        param.put("billid", billId);
        // Sent as a JSON string such as ["save","submit"], the same form the tests pass directly.
        param.put("todoOpList", SerializationUtils.toJsonString(todoOpList));
        param.put("logId", log.getPkValue());
        ((BaseECService) ServiceFactory.getService("BillRelUpdateExeOpService")).execute(param);
    }
}
