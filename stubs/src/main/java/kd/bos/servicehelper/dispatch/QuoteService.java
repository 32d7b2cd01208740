// Stand-in of the host platform: the purchase/sales price quote service; an entry's price is its material's price.
package kd.bos.servicehelper.dispatch;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class QuoteService {

    /** Entry id -> price, and "msg" naming the entries that have no price (empty when all are priced). */
    public Map<String, Object> quoteByDynObj(Long orgId, DynamicObject[] bills, String billEntity, Boolean flag) {
        Map<String, Object> result = new HashMap<>();
        StringBuilder msg = new StringBuilder();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                DynamicObject material = entry.getDynamicObject("material");
                BigDecimal price = material == null ? BigDecimal.ZERO : material.getBigDecimal("price");
                if (price.signum() > 0) {
                    result.put(String.valueOf(entry.getPkValue()), price);
                } else {
                    msg.append("no price for entry ").append(entry.getPkValue()).append(". ");
                }
            }
        }
        result.put("msg", msg.toString().trim());
        return result;
    }
}
