/*
 * Returns a two-entry map of an org's base currency id and exchange-rate table id. A value is null
 * when the org is not found or its field is empty, because both lookups and getPkValue pass null
 * through.
 */
package kd.scmc.iscc.ism.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.scmc.iscc.ism.business.helper.recalprice.OrderBillAmountReCalHelper;
import kd.scmc.iscc.ism.common.utils.DynamicObjectUtil;

public class CurrencyHelper {

    /** 组织的本位币和汇率表 */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        Map<String, Long> result = new HashMap<>(2);
        result.put("baseCurrencyID", (Long) DynamicObjectUtil.getPkValue(OrderBillAmountReCalHelper.getCurrency(orgId)));
        result.put("exRateTableID", (Long) DynamicObjectUtil.getPkValue(OrderBillAmountReCalHelper.getExRateTable(orgId)));
        return result;
    }
}
