/*
 * Runs one push by handing the parameter's source bill, source id, target bill and conversion rule
 * id to the platform convert service, returning the created target ids.
 */
package kd.scmc.iscc.business;

import java.util.Set;

import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scmc.iscc.common.CtAutoPushParam;

/**
 * 跨租户自动下推的执行
 */
public class CtAutoPushServiceHelper {

    /** 按转换规则把源单下推成目标单，返回生成的目标单 id */
    public static Set<Long> execPush(CtAutoPushParam param) {
        return ConvertServiceHelper.push(param.getSrcBill(), param.getSrcBillId(), param.getTarBill(),
                param.getTarBotpId());
    }
}
