/*
 * Builds error codes for failed price-quote and cost-price calls, appending the caller's reason to
 * a fixed message.
 */
package kd.scmc.iscc.ism.common.errocode;

import kd.bos.exception.ErrorCode;

public class ISMErrorCode {

    public static ErrorCode quotePurSalFail(String reason) {
        return new ErrorCode("ism.quotePurSalFail", "调用采购、销售取价接口失败：" + reason);
    }

    public static ErrorCode calCostPriceFail(String reason) {
        return new ErrorCode("ism.calCostPriceFail", "调用核算成本价取价服务失败：" + reason);
    }
}
