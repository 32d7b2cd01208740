/*
 * Runs TaxAlgorithmForBotp on the bill directly, with no currency or exchange-rate defaults filled
 * first.
 */
package kd.scmc.iscc.ism.business.helper.recalprice.arap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.iscc.ism.business.helper.algorithm.TaxAlgorithmForBotp;

public class ApBillAmountReCalHelper {

    /** 按含税规则重算金额 */
    public static void apBillAmountReCal(DynamicObject bill) {
        new TaxAlgorithmForBotp(bill).reCalFields();
    }
}
