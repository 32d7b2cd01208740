/*
 * Saves one fixed set of currencies, exchange rates, an org, materials, partners and bills before
 * all tests. It then checks how settlement currency, policy and cost prices, and price sync
 * results come out of that data. Bills are built by bill with one entry of quantity 3, so amounts
 * in the sync test are price times 3. Decimal results are checked by check, which compares values
 * and ignores scale.
 */
package kd.scmc.iscc.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static kd.scmc.iscc.TestData.of;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;

/** Settlement currency, price quote, cost price and price sync, called as the host calls them. */
class SettlePricingTest {

    /** A bill in status A of org 6004, settled in USD6, with one entry (id + 1) of 3 of the material. */
    private static DynamicObject bill(String entity, long id, long material) {
        // Built but not saved; data() saves all such objects in one call.
        DynamicObject bill = of(entity, id, "billstatus", "A", "org", 6004L, "settlecurrency", 6002L);
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
        // The entry id is set to id + 1, so price results can be looked up by keys such as "6061".
        entry.set("id", id + 1);
        entry.set("material", material);
        entry.set("qty", 3);
        return bill;
    }

    private static void check(DynamicObject obj, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            // compareTo ignores scale, so 7.04 and 7.040 count as equal; the message shows the
            // actual value.
            assertEquals(0, new BigDecimal(kv[i + 1].toString()).compareTo(obj.getBigDecimal((String) kv[i])),
                kv[i] + ": " + obj.getBigDecimal((String) kv[i]));
        }
    }

    @BeforeAll
    static void data() {
        DynamicObject transIn = bill("im_transinbill", 6030, 6011);
        // settlescurrency is set only on the transfer-in bill, for the precision check in the sync
        // test.
        transIn.set("settlescurrency", 6001L);
        // Rates 6005 to 6007 convert USD6 to CNY6 at 7, 7.2 and 8 with rising effect dates.
        // Material 6011 has its own cost 99 and master 6010 with cost 6. Material 6012 has no
        // price, and bill 6064 refers to material 9999, which is never saved.
        SaveServiceHelper.save(new DynamicObject[] {
            of("bd_currency", 6001, "number", "CNY6", "amtprecision", 2, "priceprecision", 4),
            of("bd_currency", 6002, "number", "USD6", "amtprecision", 2, "priceprecision", 4),
            of("bd_exratetable", 6003), of("bos_org", 6004, "basecurrency", 6001L, "exratetable", 6003L),
            of("bd_exrate", 6005, "exratetable", 6003L, "orgcur", 6002L, "cur", 6001L, "excval", 7, "effectdate", "2024-01-01"),
            of("bd_exrate", 6006, "exratetable", 6003L, "orgcur", 6002L, "cur", 6001L, "excval", 7.2, "effectdate", "2024-06-01"),
            of("bd_exrate", 6007, "exratetable", 6003L, "orgcur", 6002L, "cur", 6001L, "excval", 8, "effectdate", "2025-01-01"),
            of("bd_material", 6010, "cost", 6),
            of("bd_material", 6011, "masterid", 6010L, "price", 10, "cost", 99),
            of("bd_material", 6012),
            of("bd_customer", 6013, "internal_company", 6004L, "enable", true, "status", "C", "settlementcyid", 6002L),
            of("bd_customer", 6014, "internal_company", 6004L, "enable", false, "status", "C", "settlementcyid", 6001L),
            of("bd_supplier", 6015, "internal_company", 6004L, "enable", true, "status", "C", "settlementcyid", 6001L),
            of("bd_supplier", 6016, "internal_company", 6004L, "enable", true, "status", "B", "settlementcyid", 6002L),
            bill("im_purinbill", 6020, 6011), transIn, bill("sm_salorder", 6040, 6011), bill("ap_finapbill", 6050, 6011),
            bill("im_saloutbill", 6060, 6011), bill("im_saloutbill", 6062, 6012),
            bill("im_saloutbill", 6064, 9999)});
    }

    @Test
    void currencyByPricingType() {
        SettleOrgGetCurrencyService service = new SettleOrgGetCurrencyService();
        List<Long> orgs = List.of(6004L);
        // Customer 6014 is disabled, so 6013's USD6 is the only customer currency.
        assertEquals(Map.of(6004L, 6002L), service.getCurrency("InCustomerCurrencyPricing", orgs).getData());
        // Supplier 6016 has status B, so 6015's CNY6 is used; SettleSupCurrencyPricing gives the
        // same.
        assertEquals(Map.of(6004L, 6001L), service.getCurrency("InSupplierCurrencyPricing", orgs).getData());
        assertEquals(Map.of(6004L, 6001L), service.getCurrency("SettleSupCurrencyPricing", orgs).getData());
        assertNull(service.getCurrency("OtherPricing", orgs).getData());
    }

    @Test
    @SuppressWarnings("unchecked")
    void policyAndCostPrice() throws Exception {
        SettleOrgGetPriceService service = new SettleOrgGetPriceService();
        String quote = "{\"orgId\":6004,\"billentity\":\"im_saloutbill\",\"billId\":[%d]}";
        // The data is JSON keyed by entry id; entry 6061 gets 10, the price field of material
        // 6011, and msg is empty.
        Map<String, Object> prices = JSONUtils.cast(service.getPrice("policyPrice", String.format(quote, 6060)).getData(), Map.class);
        assertEquals("", prices.get("msg"));
        assertEquals(0, BigDecimal.TEN.compareTo(new BigDecimal(prices.get("6061").toString())));
        CustomApiResult<String> unpriced = service.getPrice("policyPrice", String.format(quote, 6062));
        assertFalse(unpriced.getStatus());
        // Bill 6062's material has no price, so the call fails and names entry 6063.
        assertTrue(unpriced.getMessage().contains("6063"), unpriced.getMessage());

        // 成本价取物料主数据的成本；找不到物料的分录没有成本价
        Map<String, Map<String, Object>> costs = JSONUtils.cast(service.getPrice("costPrice",
            "{\"billentity\":\"im_saloutbill\",\"billIds\":[6060,6064],\"entryfield\":{\"material\":\"material\"}}").getData(), Map.class);
        // Cost comes from the master material 6010 (6), not from 6011's own cost 99.
        assertEquals(0, new BigDecimal(6).compareTo(new BigDecimal(costs.get("6061").get("price").toString())));
        // Entry 6065's material 9999 does not exist, so the entry is left out instead of priced at
        // zero.
        assertFalse(costs.containsKey("6065"), costs.toString());
        // 成本价服务出错时接口失败，不返回空价格
        CustomApiResult<String> costFailed = service.getPrice("costPrice",
            "{\"billentity\":\"im_saloutbill\",\"billIds\":[6060],\"headfield\":{\"material\":\"billstatus\"}}");
        assertFalse(costFailed.getStatus());
        assertTrue(costFailed.getMessage().contains("成本价"), costFailed.getMessage());
    }

    private static DynamicObject sync(String formId, Map<String, Object> params) {
        // Fails the test unless the sync succeeds, then reloads the bill and requires
        // isvirtualbill to be set.
        assertTrue(new SettlePriceSyncService().syncPrice(formId, List.of(params)).getStatus());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(params.get("id"), formId);
        assertTrue(bill.getBoolean("isvirtualbill"));
        return bill;
    }

    @Test
    void syncPriceRecalculatesBySettlementCurrency() {
        // 含税：结算币别改为本位币，汇率为1
        DynamicObject purIn = sync("im_purinbill", Map.of("id", 6020L, "settlecy", "CNY6", "exratedate", 1719792000000L,
            "billentry", List.of(Map.of("id", 6021L, "priceandtax", 113L, "taxrate", 13L))));
        assertEquals(6001L, purIn.getDynamicObject("settlecurrency").getPkValue());
        // Traced: 113 with 13% tax gives price 100; times 3 gives amount 300, tax 39 and total
        // 339; at rate 1, curamountandtax is also 339.
        check(purIn.getDynamicObjectCollection("billentry").get(0), "price", 100, "amountandtax", 339, "amount", 300,
            "taxamount", 39, "curamountandtax", 339);
        // 不含税，按 settlescurrency 精度
        DynamicObject transIn = sync("im_transinbill", Map.of("id", 6030L, "billentry", List.of(Map.of("id", 6031L, "price", 2.345))));
        // 2.345 times 3 is 7.035, which rounds to 7.04 at CNY6's amount precision of 2.
        check(transIn.getDynamicObjectCollection("billentry").get(0), "amount", "7.04");
        // 订单：补全本位币、汇率表和当日最新汇率
        DynamicObject order = sync("sm_salorder", Map.of("id", 6040L, "exratedate", 1719792000000L,
            "billentry", List.of(Map.of("id", 6041L, "price", 100L, "taxrate", 13L))));
        assertEquals(6001L, order.getDynamicObject("currency").getPkValue());
        assertEquals(6003L, order.getDynamicObject("exratetable").getPkValue());
        // Rate 6006's 7.2 applies: 6005 is older and 6007 is not yet in effect at exratedate.
        check(order, "exchangerate", "7.2");
        check(order.getDynamicObjectCollection("billentry").get(0), "priceandtax", 113, "amount", 300,
            "curamount", 2160, "curamountandtax", "2440.8");
        DynamicObject ap = sync("ap_finapbill", Map.of("id", 6050L, "exchangerate", 2L,
            "billentry", List.of(Map.of("id", 6051L, "priceandtax", 113L, "taxrate", 13L))));
        // A given exchangerate of 2 is used as is: 300 times 2 gives curamount 600.
        check(ap.getDynamicObjectCollection("billentry").get(0), "amount", 300, "curamount", 600);
    }

    @Test
    void syncPriceFailsForNoBillOrUnmappedField() {
        SettlePriceSyncService service = new SettlePriceSyncService();
        assertFalse(service.syncPrice("im_purinbill", List.of(Map.of("id", 6999L))).getStatus());
        // A missing bill fails, and so does a field such as discount that the service does not
        // map.
        assertFalse(service.syncPrice("im_purinbill", List.of(Map.of("id", 6020L, "discount", 1L))).getStatus());
    }
}
