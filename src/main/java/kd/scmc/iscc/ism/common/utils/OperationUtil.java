package kd.scmc.iscc.ism.common.utils;

import kd.bos.dataentity.OperateOption;

/**
 * 跨租户后台调用的操作参数
 */
public class OperationUtil {

    /** 后台调用：不校验权限 */
    public static OperateOption getBackCallsOption() {
        // Each call creates a new option, so callers can add variables without affecting one
        // another.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        return option;
    }

    /** 后台调用，且不加网络互斥锁 */
    public static OperateOption getBackCallsNoMutexOption() {
        // Built on the back-call option, so it carries both ishasright and mutexcontrol.
        OperateOption option = getBackCallsOption();
        option.setVariableValue("mutexcontrol", "false");
        return option;
    }
}
