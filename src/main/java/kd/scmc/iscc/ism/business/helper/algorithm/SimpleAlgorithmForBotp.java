/*
 * Recalculates each billentry amount as qty × price, rounded half-up to the amtprecision of the
 * currency read from the given field at construction. round and scale are shared with
 * TaxAlgorithmForBotp.
 */
package kd.scmc.iscc.ism.business.helper.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/** 不含税重算：金额 = 数量 × 单价，按币别精度 */
public class SimpleAlgorithmForBotp {

    protected final DynamicObject bill;
    private final DynamicObject currency;

    public SimpleAlgorithmForBotp(DynamicObject bill, String currencyField) {
        this.bill = bill;
        // The currency is captured once, so it must be set on the bill before construction, and
        // later changes to that field are not seen.
        this.currency = bill.getDynamicObject(currencyField);
    }

    public void reCalFields() {
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            // For example, qty 3 and price 1.333 with amtprecision 2 give 3.999, which rounds to
            // 4.00.
            entry.set("amount", round(entry.getBigDecimal("qty").multiply(entry.getBigDecimal("price"))));
        }
    }

    protected BigDecimal round(BigDecimal value) {
        return value.setScale(scale("amtprecision"), RoundingMode.HALF_UP);
    }

    protected int scale(String precisionField) {
        return currency.getInt(precisionField);
    }
}
