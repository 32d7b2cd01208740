/*
 * Tests that the record service picks bills by the filters of its saved service configs, adds and
 * deletes collaboration records, fails on bad filters, and can be run through two EC services.
 * Each test saves configs through cfg, then bills through bills, and checks the stored records
 * through recorded. Each test uses its own op codes (h3op1 to h3op7) for its configs and calls.
 */
package kd.scmc.iscc.mservice.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.iscc.TestData;
import kd.scmc.iscc.mservice.IsccRecordService;
import kd.scmc.iscc.servicehelper.ServiceFactory;

class IsccRecordServiceImplTest {

    static final String BILL = "im_saloutbill";
    /**
     * Fetched from the factory by service name, not constructed, so the test runs the instance the
     * factory hands out.
     */
    final IsccRecordService svc = (IsccRecordService) ServiceFactory.getService("IsccRecordService");

    static DynamicObject save(String entity, Object... kv) {
        return TestData.save(entity, 0, kv);
    }

    /**
     * Builds a one-condition JSON filter; for example, is("billstatus", "C") gives
     * [{"field":"billstatus","compare":"=","value":"C"}].
     */
    static String is(String field, String status) {
        return "[{\"field\":\"" + field + "\",\"compare\":\"=\",\"value\":\"" + status + "\"}]";
    }

    /** 记录表配置 (im_saloutbill, 分组 IsccRecord, op, filter) */
    static void cfg(String op, String filter) {
        // Every call saves a new service group numbered IsccRecord, so repeated cfg calls give
        // several configs under that number.
        DynamicObject group = save("iscc_servicegroup", "number", "IsccRecord");
        save("iscc_servicecfg", "billobject", BILL, "group", group, "billoperation", op, "filter_value_tag", filter);
    }

    /** 状态 C, A, C 的三张单据 */
    static List<Long> bills() {
        List<Long> ids = new ArrayList<>();
        // The order C, A, C means indexes 0 and 2 match a status-C filter and index 1 does not.
        for (String status : new String[] {"C", "A", "C"}) {
            ids.add((Long) save(BILL, "billstatus", status).getPkValue());
        }
        return ids;
    }

    static List<Long> recorded(List<Long> ids) {
        List<Long> res = new ArrayList<>();
        // Limiting to BILL leaves out records of other entities that share a billid, such as the
        // sm_salorder record saved in the add/delete test.
        QFilter f = new QFilter("billid", "in", ids).and("billentity", "=", BILL);
        QueryServiceHelper.query("iscc_collaborarecord", "billid", f.toArray()).forEach(r -> res.add(r.getLong("billid")));
        // Sorted, so the result does not depend on the order of the query rows.
        Collections.sort(res);
        return res;
    }

    @Test
    void canRecordBillsOfMatchingConfigs() {
        cfg("h3op1", is("billstatus", "C"));
        List<Long> ids = bills();
        assertEquals(List.of(ids.get(0), ids.get(2)), svc.canIsccRecordBillIds("IsccRecord", BILL, ids, "h3op1"));
        // A wrong group number, a wrong entity and an unconfigured op each give an empty list
        // rather than an error.
        assertEquals(List.of(), svc.canIsccRecordBillIds("h3none", BILL, ids, "h3op1"));
        assertEquals(List.of(), svc.canIsccRecordBillIds("IsccRecord", "sm_salorder", ids, "h3op1"));
        assertEquals(List.of(), svc.canIsccRecordBillIds("IsccRecord", BILL, ids, "h3op9"));
        // 多个配置的条件取并集；空条件放行全部单据
        cfg("h3op1", is("billstatus", "A"));
        cfg("h3op2", "");
        assertEquals(ids, svc.canIsccRecordBillIds("IsccRecord", BILL, ids, "h3op1"));
        assertEquals(ids, svc.canIsccRecordBillIds("IsccRecord", BILL, ids, "h3op2"));
    }

    @Test
    void addSkipsRecordedBillsAndDelRemovesOnlyGivenOnes() {
        cfg("h3op3", is("billstatus", "C"));
        List<Long> ids = bills();
        svc.addIsccRecords(BILL, "h3op3", ids.subList(0, 1));
        // Bill 0 is already recorded and bill 1 fails the filter, so only bill 2 remains to be
        // recorded.
        assertEquals(List.of(ids.get(2)), svc.getIsRecordBillIds(BILL, ids, "h3op3"));
        // Adding all three adds only bill 2: bill 0 gets no second record and bill 1 still fails
        // the filter.
        svc.addIsccRecords(BILL, "h3op3", ids);
        assertEquals(List.of(ids.get(0), ids.get(2)), recorded(ids));
        Object other = save("iscc_collaborarecord", "billentity", "sm_salorder", "billid", ids.get(0)).getPkValue();
        // Bill 1 has no record, so only bill 0's record goes; the sm_salorder record with the same
        // billid stays.
        svc.delIsccRecords(BILL, "h3op3", ids.subList(0, 2));
        assertEquals(List.of(ids.get(2)), recorded(ids));
        assertNotNull(BusinessDataServiceHelper.loadSingle(other, "iscc_collaborarecord"));
    }

    @Test
    void filterIntoEntriesRecordsABillOnce() {
        // The condition reaches into the entry rows and compares a number, not a quoted text.
        cfg("h3op6", "[{\"field\":\"billentry.qty\",\"compare\":\">\",\"value\":5}]");
        DynamicObject bill = TestData.of(BILL, 0);
        bill.getDynamicObjectCollection("billentry").addNew().set("qty", 7);
        // Both entries pass qty > 5, so the bill matches twice through its entries but must still
        // yield one id.
        bill.getDynamicObjectCollection("billentry").addNew().set("qty", 9);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        List<Long> ids = bills();
        ids.add((Long) bill.getPkValue());
        // Index 3 is the bill with entries; the three status bills have no entries and fail.
        assertEquals(ids.subList(3, 4), svc.canIsccRecordBillIds("IsccRecord", BILL, ids, "h3op6"));
        svc.addIsccRecords(BILL, "h3op6", ids);
        assertEquals(List.of(), svc.getIsRecordBillIds(BILL, ids, "h3op6"));
        // A second add leaves the record count at one.
        svc.addIsccRecords(BILL, "h3op6", ids);
        assertEquals(ids.subList(3, 4), recorded(ids));
    }

    @Test
    void filterOnMissingFieldOrUnknownCompareFailsAndRecordsNothing() {
        cfg("h3op4", is("billstatus", "C"));
        // h3op4 gets one valid config and one on a field the bill does not have.
        cfg("h3op4", is("nosuch", "C"));
        cfg("h3op7", "[{\"field\":\"billstatus\",\"compare\":\"==\",\"value\":\"C\"}]");
        List<Long> ids = bills();
        // The bad config makes the whole call fail, and the message names the field.
        KDBizException e = assertThrows(KDBizException.class, () -> svc.addIsccRecords(BILL, "h3op4", ids));
        assertTrue(e.getMessage().contains("nosuch"));
        e = assertThrows(KDBizException.class, () -> svc.addIsccRecords(BILL, "h3op7", ids));
        assertTrue(e.getMessage().contains("=="));
        // The valid h3op4 config recorded nothing either, since the call as a whole failed.
        assertEquals(List.of(), recorded(ids));
    }

    @Test
    void ecServicesAddAndDeleteAsUserOne() throws Exception {
        cfg("h3op5", is("billstatus", "C"));
        List<Long> ids = bills();
        CommonParam p = new CommonParam();
        p.put("formId", BILL);
        p.put("op", "h3op5");
        p.put("billIds", ids);
        // The user is cleared first, so the check on 128 shows the EC service set it to "1".
        RequestContext.get().setUserId(null);
        ((BaseECService) ServiceFactory.getService("IsccRecordECService")).execute(p);
        // Only the status-C bills are recorded, as with a direct addIsccRecords call.
        assertEquals(List.of(ids.get(0), ids.get(2)), recorded(ids));
        assertEquals("1", RequestContext.get().getUserId());
        ((BaseECService) ServiceFactory.getService("IsccDelRecordECService")).execute(p);
        assertEquals(List.of(), recorded(ids));
    }
}
