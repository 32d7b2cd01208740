// Stand-in of the host platform: the launcher that does the host's part and calls the project's code.
// Host [--data file.json] <ServiceFactory name or class name> <method> [JSON array of arguments]
package kd.bos.host;

import static kd.bos.dataentity.serialization.SerializationUtils.MAPPER;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.iscc.servicehelper.ServiceFactory;

public class Host {
    public static void main(String[] args) {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        try {
            if ("--data".equals(rest.get(0))) {
                saveData(MAPPER.readValue(new File(rest.get(1)), Map.class));
                rest.subList(0, 2).clear();
            }
            String target = rest.get(0);
            Object service = target.contains(".") ? Class.forName(target).getDeclaredConstructor().newInstance()
                : ServiceFactory.getService(target);
            JsonNode argNodes = MAPPER.readTree(rest.size() > 2 ? rest.get(2) : "[]");
            Method method = Arrays.stream(service.getClass().getMethods())
                .filter(m -> m.getName().equals(rest.get(1)) && m.getParameterCount() == argNodes.size()).findFirst()
                .orElseThrow(() -> new NoSuchMethodException(rest.get(1) + " with " + argNodes.size() + " arguments"));
            Object[] callArgs = new Object[argNodes.size()];
            for (int i = 0; i < callArgs.length; i++) {
                callArgs[i] = MAPPER.convertValue(argNodes.get(i),
                    MAPPER.getTypeFactory().constructType(method.getGenericParameterTypes()[i]));
            }
            System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(method.invoke(service, callArgs)));
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            System.err.println(cause.getClass().getName() + ": " + cause.getMessage());
            System.exit(1);
        }
    }

    /** Saves {"entity": [{field: value, entryName: [{field: value}]}]} through the stand-in. */
    @SuppressWarnings("unchecked")
    private static void saveData(Map<String, List<Map<String, Object>>> data) {
        data.forEach((entity, rows) -> {
            List<DynamicObject> objs = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
                row.forEach((key, value) -> {
                    if (value instanceof List) {
                        ((List<Map<String, Object>>) value).forEach(
                            entryRow -> entryRow.forEach(obj.getDynamicObjectCollection(key).addNew()::set));
                    } else {
                        obj.set(key, value);
                    }
                });
                objs.add(obj);
            }
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        });
    }
}
