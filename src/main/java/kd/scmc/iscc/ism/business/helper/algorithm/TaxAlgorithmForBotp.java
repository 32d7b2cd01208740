/*
 * Works entry by entry on the settlement currency's precisions, first fixing the price pair and
 * then deriving every amount from qty × priceandtax.
 */
package kd.scmc.iscc.ism.business.helper.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/** 含税重算：由数量、含税单价（为0时取单价）、税率(%)算单价、金额、税额、价税合计及本位币金额，按结算币别精度 */
public class TaxAlgorithmForBotp extends SimpleAlgorithmForBotp {

    public TaxAlgorithmForBotp(DynamicObject bill) {
        super(bill, "settlecurrency");
    }

    @Override
    public void reCalFields() {
        BigDecimal exRate = bill.getBigDecimal("exchangerate");
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            // A taxrate of 13 becomes 1.13.
            BigDecimal rate = BigDecimal.ONE.add(entry.getBigDecimal("taxrate").movePointLeft(2));
            BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
            // A zero priceandtax is derived from price and written back; otherwise price is
            // recomputed from priceandtax, so priceandtax wins when both are set.
            if (priceAndTax.signum() == 0) {
                priceAndTax = entry.getBigDecimal("price").multiply(rate)
                    .setScale(scale("priceprecision"), RoundingMode.HALF_UP);
                entry.set("priceandtax", priceAndTax);
            } else {
                entry.set("price", priceAndTax.divide(rate, scale("priceprecision"), RoundingMode.HALF_UP));
            }
            // Example: qty 2, priceandtax 11.30, rate 1.13, amtprecision 2 give amountandtax
            // 22.60, amount 22.60 / 1.13 = 20.00 and tax 2.60.
            BigDecimal amountAndTax = round(entry.getBigDecimal("qty").multiply(priceAndTax));
            BigDecimal amount = amountAndTax.divide(rate, scale("amtprecision"), RoundingMode.HALF_UP);
            entry.set("amountandtax", amountAndTax);
            entry.set("amount", amount);
            // Taking tax as a difference keeps amount + taxamount exactly equal to amountandtax.
            entry.set("taxamount", amountAndTax.subtract(amount));
            // Base-currency amounts use the settlement currency's amtprecision; with exchangerate
            // 7, the amount 20.00 becomes 140.00.
            entry.set("curamount", round(amount.multiply(exRate)));
            entry.set("curamountandtax", round(amountAndTax.multiply(exRate)));
        }
    }
}
