/*
 * Resolves a service name to one shared implementation instance. A static table maps each service
 * name to a fully qualified class name, and TypesContainer supplies the instance for that class
 * name. The typed overload uses the class's simple name as the key. Unknown names raise
 * KDBizException with a localized message.
 */
package kd.scmc.iscc.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 功能：服务工厂
 */
public class ServiceFactory {

    /**
     * Filled once in the static block and only read afterwards, so lookups need no locking.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("IsccRecordECService", "kd.scmc.iscc.mservice.impl.IsccRecordECServiceImpl");
        serviceMap.put("IsccDelRecordECService", "kd.scmc.iscc.mservice.impl.IsccDelRecordECServiceImpl");
        serviceMap.put("IsccRecordService", "kd.scmc.iscc.mservice.impl.IsccRecordServiceImpl");
        serviceMap.put("IsccInterSettleECService", "kd.scmc.iscc.ism.mservice.kdtx.IsccInterSettleECServiceImpl");
        serviceMap.put("IsccInterUnSettleService", "kd.scmc.iscc.ism.mservice.settlebill.SettleBillServiceImpl");
        serviceMap.put("CtAutoPushRecordService", "kd.scmc.iscc.mservice.impl.CtAutoPushRecordService");
        serviceMap.put("CtAutoPushService", "kd.scmc.iscc.mservice.impl.CtAutoPushServiceImpl");
        serviceMap.put("BillRelUpdateOpService", "kd.scmc.iscc.mservice.impl.BillRelUpdateOpService");
        serviceMap.put("BillRelUpdateExeOpService", "kd.scmc.iscc.mservice.impl.BillRelUpdateExeOpService");
        serviceMap.put("IsccLicenseGrayServiceUpgradePlugin", "kd.scmc.iscc.mservice.upgrade.IsccLicenseGrayServiceUpgradePlugin");
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            // The localized template has a single %s, which is filled with the requested name.
            throw new KDBizException(String.format(getServiceFactoryServerImplStr(), serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

    private static String getServiceFactoryServerImplStr() {
        return ResManager.loadKDString("“%s”对应的服务实现未找到。", "ServiceFactory_0", "scmc-iscc-mservice");
    }

    /** 获取对象 */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        // For example, a class with simple name IsccRecordService resolves to
        // IsccRecordServiceImpl. The cast is unchecked, so a mismatched mapping fails only where
        // the caller uses the result.
        return (T) getService(clazz.getSimpleName());
    }

}
