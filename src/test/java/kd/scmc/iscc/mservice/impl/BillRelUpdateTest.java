/*
 * Exercises the bill-relation update services on sm_salorder bills with statuses A, B and C. Each
 * test checks the resulting bill status and the status of the bill's log row, reading A as not yet
 * finished, C as finished with an error message and D as finished cleanly.
 */
package kd.scmc.iscc.mservice.impl;

import static kd.scmc.iscc.TestData.save;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.iscc.servicehelper.ServiceFactory;

class BillRelUpdateTest {

    private static final String LOG = "iscc_billrelupdatelog";

    private static void bill(long id, String status) {
        save("sm_salorder", id, "billno", "BRU" + id, "billstatus", status);
    }

    private static String status(long billId) {
        return BusinessDataServiceHelper.loadSingle(billId, "sm_salorder").getString("billstatus");
    }

    private static DynamicObject log(long billId) {
        return BusinessDataServiceHelper.loadSingle(LOG, "status,message", new QFilter("billid", "=", billId).toArray());
    }

    /** 新建一行 A 状态日志，再以 ops 调用 BillRelUpdateExeOpService */
    private static void exe(long billId, String ops) throws Exception {
        // Id 0 makes the save assign a new log id, which is then passed as logId.
        run(billId, ops, (Long) save(LOG, 0, "billid", billId, "status", "A").getPkValue());
    }

    private static void run(long billId, String ops, Long logId) throws Exception {
        CommonParam p = new CommonParam();
        p.put("entityNumber", "sm_salorder");
        p.put("billid", billId);
        p.put("todoOpList", ops);
        p.put("logId", logId);
        ((BaseECService) ServiceFactory.getService("BillRelUpdateExeOpService")).execute(p);
    }

    @Test
    void auditRunsTheChainForEachBill() throws Exception {
        bill(4001, "A");
        bill(4002, "B");
        CommonParam p = new CommonParam();
        p.put("entityNumber", "sm_salorder");
        // The ids are passed as a JSON array string, one bill per element.
        p.put("ids", "[4001,4002]");
        p.put("operationKey", "audit");
        ((BaseECService) ServiceFactory.getService("BillRelUpdateOpService")).execute(p);
        for (long id : new long[] {4001, 4002}) {
            assertEquals("C", status(id));
            assertEquals("D", log(id).getString("status"));
        }
    }

    @Test
    void disallowedOpIsSkippedAndFailureDoesNotStopLaterOps() throws Exception {
        bill(4003, "C");
        exe(4003, "[\"save\",\"submit\",\"audit\"]");
        // Bill status C and log status A together show that a bill already in C neither changes
        // nor gets its log completed.
        assertEquals("C", status(4003));
        assertEquals("A", log(4003).getString("status"));

        // unaudit 失败，submit 仍执行，最后的 unaudit 又失败
        bill(4004, "A");
        exe(4004, "[\"unaudit\",\"submit\",\"unaudit\"]");
        // Only the middle submit succeeds, taking the bill from A to B, and the two unaudit
        // failures leave the log at C with a message.
        assertEquals("B", status(4004));
        DynamicObject log = log(4004);
        assertEquals("C", log.getString("status"));
        assertFalse(log.getString("message").isEmpty());
    }

    @Test
    void missingBillEndsTheRun() throws Exception {
        // No bill 4005 was saved, so the run stops and the log is left at A.
        exe(4005, "[\"unaudit\"]");
        assertEquals("A", log(4005).getString("status"));
    }

    @Test
    void sameParameterRunsOnce() throws Exception {
        // 再次执行时 unsubmit 会失败，日志将变为 C
        bill(4006, "B");
        exe(4006, "[\"unsubmit\"]");
        Long logId = (Long) log(4006).getPkValue();
        // The second call repeats the first call's parameters exactly, including logId, and the
        // assertion expects it to have no effect.
        run(4006, "[\"unsubmit\"]", logId);
        assertEquals("D", log(4006).getString("status"));
    }
}
