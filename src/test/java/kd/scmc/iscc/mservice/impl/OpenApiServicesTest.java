/*
 * Calls each OpenAPI service object and the licence upgrade plug-in directly, with bills and
 * master data saved under fixed ids, then reads the results and the bills' stored state. The
 * services cover bill field queries, settlement log lookup, running an operation, tax rates by
 * pricing type, unaudit-and-delete with rollback, and coop status updates. Tests that change bill
 * status check it through status, which gives null once a bill is deleted.
 */
package kd.scmc.iscc.mservice.impl;

import static kd.scmc.iscc.TestData.of;
import static kd.scmc.iscc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.iscc.mservice.upgrade.IsccLicenseGrayServiceUpgradePlugin;
import kd.scmc.iscc.servicehelper.ServiceFactory;

/** The OpenAPI services and the upgrade plug-in, called as the host calls them. */
class OpenApiServicesTest {

    private static String status(String entity, long id) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
        // A null here means the bill no longer loads, which the delete test reads as deleted.
        return bill == null ? null : bill.getString("billstatus");
    }

    @Test
    void queryBillInfoGivesFieldsAndMasterIds() {
        save("bos_org", 2001, "number", "ORG1");
        save("bd_material", 2002, "number", "MAT-M");
        // Material 2003's master is 2002; the bill's entry points at 2003.
        save("bd_material", 2003, "number", "MAT", "masterid", 2002L);
        DynamicObject bill = of("im_saloutbill", 2004, "billno", "OUT1", "org", 2001L);
        bill.getDynamicObjectCollection("billentry").addNew().set("material", 2003L);
        SaveServiceHelper.save(new DynamicObject[] {bill});

        QueryCtBillInfoService service = new QueryCtBillInfoService();
        // Fields may name an entry field by a dotted path such as billentry.material.
        CustomApiResult<List<Map<String, Object>>> result = service.getQueryBillInfo("im_saloutbill", Set.of(2004L),
            List.of("billno", "org", "billentry.material"));
        // The org reference comes back as its id, and the entry material comes back as its master
        // id 2002, not 2003.
        assertEquals(List.of(Map.of("billno", "OUT1", "org", 2001L, "billentry.material", 2002L)), result.getData());

        // A blank entity or an empty id set gives empty data rather than a failure.
        assertTrue(service.getQueryBillInfo(" ", Set.of(2004L), List.of("billno")).getData().isEmpty());
        assertTrue(service.getQueryBillInfo("im_saloutbill", Set.of(), List.of("billno")).getData().isEmpty());
        CustomApiResult<List<Map<String, Object>>> bad = service.getQueryBillInfo("im_saloutbill", Set.of(2004L),
            List.of("nosuchfield"));
        assertFalse(bad.getStatus());
        // An unknown field gives a failed result with error code "999".
        assertEquals("999", bad.getErrorCode());
    }

    @Test
    void settleLogGivesCreatedEntriesWithTheirRelations() {
        DynamicObject relation = of("ism_settlerelations", 2011);
        DynamicObject detail = relation.getDynamicObjectCollection("settlerelationdetail").addNew();
        detail.set("supplier", 2012L);
        detail.set("demand", 2013L);
        DynamicObject log = of("iscc_ism_settlelog", 2014, "sourcenum", "SRC1");
        for (long settleBillId : new long[] {2015L, 2016L, 2017L}) {
            DynamicObject entry = log.getDynamicObjectCollection("entryentity").addNew();
            entry.set("settlebillid", settleBillId);
            // Entry 2017 differs from the other two: it is an ar_finarbill and is marked not
            // created.
            entry.set("settlebilltype", settleBillId == 2017L ? "ar_finarbill" : "ap_finapbill");
            entry.set("settlebillno", "B" + settleBillId);
            entry.set("settlerelation", relation);
            entry.set("iscreat", settleBillId != 2017L);
        }
        save("bos_org", 2012);
        save("bos_org", 2013);
        SaveServiceHelper.save(new DynamicObject[] {relation, log});

        QuerySettleLogService service = new QuerySettleLogService();
        List<Map<String, Object>> logs = service.getSettleLogParam("ap_finapbill", List.of(2016L)).getData();
        assertEquals(1, logs.size());
        assertEquals("SRC1", logs.get(0).get("sourcenum"));
        List<Map<String, Object>> entries = (List<Map<String, Object>>) logs.get(0).get("entryentity");
        // Querying by entry 2016 returns the whole log, listing its entries 2015 and 2016; entry
        // 2017 does not appear.
        assertEquals(List.of(2015L, 2016L), entries.stream().map(entry -> entry.get("settlebillid")).toList());
        for (Map<String, Object> entry : entries) {
            assertEquals("B" + entry.get("settlebillid"), entry.get("settlebillno"));
            assertEquals(2011L, entry.get("settlerelationId"));
            // settlerelationId carries the relation's id, while settlerelation carries its detail
            // rows as maps.
            assertEquals(List.of(Map.of("supplier", 2012L, "demand", 2013L)), entry.get("settlerelation"));
        }

        // The bill type must match: entry 2016 is an ap_finapbill, so asking for ar_finarbill
        // finds no log.
        assertTrue(service.getSettleLogParam("ar_finarbill", List.of(2016L)).getData().isEmpty());
    }

    @Test
    void operationRunsOnBillsNotYetAtTargetStatus() {
        save("sm_salorder", 2021, "billno", "SO21", "billstatus", "B");
        // 2022 is already at C, the status audit leads to; 2021 at B is not.
        save("sm_salorder", 2022, "billno", "SO22", "billstatus", "C");
        SettleBillOperationExcuteService service = new SettleBillOperationExcuteService();
        CustomApiResult<Object> result = service.excuteOperation("audit", "sm_salorder",
            Map.of("billIds", List.of(2021L, 2022L)));
        assertTrue(result.getStatus());
        // Success or failure is reported inside the data as JSON text, not through the result
        // status.
        assertTrue(result.getData().toString().contains("\"success\":true"));
        assertEquals("C", status("sm_salorder", 2021));

        save("sm_salorder", 2023, "billno", "SO23", "billstatus", "A");
        Object failed = service.excuteOperation("audit", "sm_salorder", Map.of("billIds", List.of(2023L))).getData();
        // A bill at A cannot be audited: the data reports success false and names the bill number,
        // and the status stays A.
        assertTrue(failed.toString().contains("\"success\":false") && failed.toString().contains("SO23"));
        assertEquals("A", status("sm_salorder", 2023));
    }

    @Test
    void taxRateComesFromEnabledAuditedPartnersOfTheOrg() {
        save("bd_taxrate", 2031, "number", "T13");
        save("bos_org", 2033);
        save("bos_org", 2035);
        save("bd_customer", 2032, "internal_company", 2033L, "enable", true, "status", "C", "taxrate", 2031L);
        // The supplier has status B, not C, so the supplier lookup skips it.
        save("bd_supplier", 2034, "internal_company", 2035L, "enable", true, "status", "B", "taxrate", 2031L);
        SettleOrgGetTaxRateService service = new SettleOrgGetTaxRateService();
        // Org 2035 has no customer, so it is absent from the map rather than mapped to null.
        assertEquals(Map.of(2033L, 2031L), service.getTaxRate("InCustomerTaxRatePricing", List.of(2033L, 2035L)).getData());
        assertTrue(service.getTaxRate("InSupplierTaxRatePricing", List.of(2035L)).getData().isEmpty());
        // An unknown pricing type gives null data, unlike a known type with no hits, which gives
        // an empty map.
        assertNull(service.getTaxRate("OtherPricing", List.of(2033L)).getData());
    }

    @Test
    void unAuditAndDeleteStepsBackThenDeletesAndStopsAtAFailure() {
        save("pm_purorderbill", 2041, "billno", "PO41", "billstatus", "C");
        save("pm_purorderbill", 2042, "billno", "PO42", "billstatus", "B");
        save("pm_purorderbill", 2043, "billno", "PO43", "billstatus", "A");
        UnAuditAndDeleteBillService service = new UnAuditAndDeleteBillService();
        // Bills at C, B and A all end deleted; 2041 and 2043 are checked as gone.
        assertTrue(service.unAuditAndDelete("pm_purorderbill", List.of(2041L, 2042L, 2043L)).getStatus());
        assertNull(status("pm_purorderbill", 2041));
        assertNull(status("pm_purorderbill", 2043));

        save("pm_purorderbill", 2044, "billno", "PO44", "billstatus", "D");
        save("pm_purorderbill", 2045, "billno", "PO45", "billstatus", "C");
        // 2045 comes first and is unaudited; 2044 at D then fails, naming PO44.
        CustomApiResult<Object> failed = service.unAuditAndDelete("pm_purorderbill", List.of(2045L, 2044L));
        assertFalse(failed.getStatus());
        assertTrue(failed.getMessage().contains("PO44"));
        assertEquals("D", status("pm_purorderbill", 2044));
        // 删除失败时，已反审核的单据一并回滚
        assertEquals("C", status("pm_purorderbill", 2045));
    }

    @Test
    void coopStatusIsSetForSuccessAndFailureAndNeedsTheField() {
        save("im_purinbill", 2051, "billno", "IN51");
        save("im_purinbill", 2052, "billno", "IN52");
        UpdateCoopStatusService service = new UpdateCoopStatusService();
        assertTrue(service.updateCoopStatus("im_purinbill", List.of(2051L), List.of(2052L)).getStatus());
        assertEquals("C", BusinessDataServiceHelper.loadSingle(2051L, "im_purinbill").getString("coopstatus"));
        assertEquals("D", BusinessDataServiceHelper.loadSingle(2052L, "im_purinbill").getString("coopstatus"));

        // 失败单据被他人锁住时，成功单据的更新一并回滚
        save("im_purinbill", 2053, "billno", "IN53");
        // A separate transaction saves 2052 and stays open while the service runs, so the
        // service's update of 2052 cannot go through.
        try (TXHandle other = TX.requiresNew()) {
            save("im_purinbill", 2052, "billno", "IN52");
            assertFalse(service.updateCoopStatus("im_purinbill", List.of(2053L), List.of(2052L)).getStatus());
        }
        // 2053 keeps the empty text default, so its success update was rolled back along with the
        // failure.
        assertEquals("", BusinessDataServiceHelper.loadSingle(2053L, "im_purinbill").getString("coopstatus"));

        // bd_currency has no coopstatus field; the call fails with "999" and accepts a null
        // failure list.
        CustomApiResult<Map<Long, Long>> noField = service.updateCoopStatus("bd_currency", List.of(1L), null);
        assertFalse(noField.getStatus());
        assertEquals("999", noField.getErrorCode());
    }

    @Test
    void licenceGrayServiceRefusalReachesTheUpgrade() {
        IsccLicenseGrayServiceUpgradePlugin plugin =
            (IsccLicenseGrayServiceUpgradePlugin) ServiceFactory.getService("IsccLicenseGrayServiceUpgradePlugin");
        KDBizException e = assertThrows(KDBizException.class,
            () -> plugin.beforeExecuteSqlWithResult("1.0", "1", "scm", "a.sql"));
        // The refusal surfaces as a KDBizException whose message names the licence config key.
        assertTrue(e.getMessage().contains("licenseGrayControl_constellation_scm1.config"));
    }
}
