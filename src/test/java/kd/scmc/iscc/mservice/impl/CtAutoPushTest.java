/*
 * Sets up push configurations and source bills once, then checks record generation, a successful
 * push that must run only once, and a failing push. Records are found by trace id, so each test
 * uses its own trace id to stay separate from the others.
 */
package kd.scmc.iscc.mservice.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.iscc.TestData;
import kd.scmc.iscc.servicehelper.ServiceFactory;

class CtAutoPushTest {

    /**
     * Both services are fetched once and shared by all tests.
     */
    static final CtAutoPushRecordService RECORDS = (CtAutoPushRecordService) ServiceFactory.getService("CtAutoPushRecordService");
    static final BaseECService PUSH = (BaseECService) ServiceFactory.getService("CtAutoPushService");

    @BeforeAll
    static void data() {
        // The im_purinbill configuration is disabled, and the im_saloutbill one targets
        // iscc_nobill, which the failure test relies on.
        config("sm_salorder", "pm_purorderbill", true);
        config("im_purinbill", "pm_purorderbill", false);
        config("im_saloutbill", "iscc_nobill", true);
        // Each bill gets billno NO-id, billstatus C and one entry with qty 5.
        for (long id : new long[]{5001, 5002, 5011}) {
            save("sm_salorder", id);
        }
        save("im_purinbill", 5003);
        save("im_saloutbill", 5021);
    }

    static void config(String src, String tar, boolean enable) {
        // Id 0 makes the save assign a new id; botpid becomes "rule-" plus the source entity.
        TestData.save("iscc_ctautopush_cfg", 0, "srcbill", src, "tarbill", tar, "botpid", "rule-" + src, "enable", enable);
    }

    static void save(String entity, long id) {
        DynamicObject bill = TestData.of(entity, id, "billno", "NO-" + id, "billstatus", "C");
        bill.getDynamicObjectCollection("billentry").addNew().set("qty", 5);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    static DynamicObject[] records(String traceId) {
        return BusinessDataServiceHelper.load("iscc_ctautopush_record", "",
                new QFilter("traceid", "=", traceId).toArray());
    }

    static CommonParam pushParam(String entity, long billId, String traceId) {
        // One bill with one enabled configuration gives exactly one parameter map, and operator 7
        // is passed through.
        List<Map<String, Object>> params = RECORDS.genAutoPushRecord(entity, List.of(billId), traceId, 7L);
        CommonParam param = new CommonParam();
        param.putAll(params.get(0));
        return param;
    }

    @Test
    void genRecordsForEnabledConfigOfTheSource() {
        List<Map<String, Object>> params = RECORDS.genAutoPushRecord("sm_salorder", List.of(5001L, 5002L), "ct5001", 7L);
        // Two bills under one enabled configuration give two parameter maps and two saved records,
        // all in status A.
        assertEquals(2, params.size());
        DynamicObject[] records = records("ct5001");
        assertEquals(2, records.length);
        for (DynamicObject record : records) {
            assertEquals("A", record.getString("execstatus"));
            assertEquals("pm_purorderbill", record.getString("tarbill"));
            assertEquals("NO-" + record.getLong("srcbillid"), record.getString("srcbillno"));
        }

        // A source whose only configuration is disabled gives null and saves no record.
        assertNull(RECORDS.genAutoPushRecord("im_purinbill", List.of(5003L), "ct5003", 7L));
        assertEquals(0, records("ct5003").length);
    }

    @Test
    void pushMakesTargetBillOnce() throws Exception {
        CommonParam param = pushParam("sm_salorder", 5011, "ct5011");
        PUSH.execute(param);
        // The identical parameter is executed twice, and execcount 1 below shows that only one
        // execution took effect.
        PUSH.execute(param);

        DynamicObject record = records("ct5011")[0];
        assertEquals("D", record.getString("execstatus"));
        assertEquals(1, record.getInt("execcount"));
        String ids = record.getString("tarbillids_tag");
        // The first and last characters of tarbillids_tag are stripped, so exactly one id must sit
        // between them.
        DynamicObject target = BusinessDataServiceHelper.loadSingle(Long.valueOf(ids.substring(1, ids.length() - 1)),
                "pm_purorderbill");
        assertEquals("NO-5011", target.getString("billno"));
        // The target takes the source billno and the source entry qty, and it starts in status A.
        assertEquals("A", target.getString("billstatus"));
        assertEquals(5, target.getDynamicObjectCollection("billentry").get(0).getInt("qty"));
        // A successful push sets the source bill's coopstatus to C.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(5011L, "sm_salorder").getString("coopstatus"));
    }

    @Test
    void failedPushMarksRecordAndBill() {
        CommonParam param = pushParam("im_saloutbill", 5021, "ct5021");
        KDBizException e = assertThrows(KDBizException.class, () -> PUSH.execute(param));

        DynamicObject record = records("ct5021")[0];
        assertEquals("C", record.getString("execstatus"));
        // The record stores the thrown message as its error, and the source bill's coopstatus
        // becomes D.
        assertEquals(e.getMessage(), record.getString("errormsg_tag"));
        assertEquals("D", BusinessDataServiceHelper.loadSingle(5021L, "im_saloutbill").getString("coopstatus"));
    }
}
