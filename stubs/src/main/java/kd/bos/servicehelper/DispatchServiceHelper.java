// Stand-in of the host platform: reaches the other apps' services that this stand-in holds.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    private static final Map<String, String> SERVICES = Map.of(
        "basedata/ILicenseGrayService", "kd.bos.servicehelper.dispatch.LicenseGrayService",
        "scmc/plat/QuoteService", "kd.bos.servicehelper.dispatch.QuoteService",
        "fi/cal/CalCostPriceService", "kd.bos.servicehelper.dispatch.CalCostPriceService");

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        return invoke(cloudId + "/" + appId + "/" + serviceName, methodName, params);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return invoke(appId + "/" + serviceName, methodName, params);
    }

    private static Object invoke(String name, String methodName, Object[] params) {
        try {
            Object service = Class.forName(SERVICES.getOrDefault(name, "")).getDeclaredConstructor().newInstance();
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                : new KDBizException(e.getCause().getMessage());
        } catch (ReflectiveOperationException e) {
            // falls through to the error below
        }
        throw new KDBizException("服务[" + name + "]的方法[" + methodName + "]不存在。");
    }
}
