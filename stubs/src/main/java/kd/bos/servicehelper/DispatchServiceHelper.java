// Stand-in of the host platform: reaches the other apps' services that this stand-in holds.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    /** "cloud/app/service" or "app/service" -> the stand-in class in kd.bos.servicehelper.dispatch. */
    private static final Map<String, String> SERVICES = Map.of(
        "scmc/plat/QuoteService", "kd.bos.servicehelper.dispatch.QuoteService",
        "fi/cal/CalCostPriceService", "kd.bos.servicehelper.dispatch.CalCostPriceService",
        "basedata/ILicenseGrayService", "kd.bos.servicehelper.dispatch.LicenseGrayService");

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        return invoke(cloudId + "/" + appId + "/" + serviceName, methodName, params);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return invoke(appId + "/" + serviceName, methodName, params);
    }

    private static Object invoke(String name, String methodName, Object[] params) {
        String className = SERVICES.get(name);
        if (className == null) {
            throw new KDBizException("服务[" + name + "]不存在。");
        }
        try {
            Object service = Class.forName(className).getDeclaredConstructor().newInstance();
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
            throw new KDBizException("服务[" + name + "]没有方法[" + methodName + "]。");
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
