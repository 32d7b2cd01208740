// Stand-in of the host platform: the portal's JSON helper, the same as the data entity one.
package kd.bos.portal.util;

import java.util.List;

public class SerializationUtils {
    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonStringToList(json, type);
    }
}
