// Stand-in of the host platform: JSON helpers.
package kd.bos.util;

import java.io.IOException;

import kd.bos.dataentity.serialization.SerializationUtils;

public class JSONUtils {
    public static String toString(Object value) throws IOException {
        return SerializationUtils.MAPPER.writeValueAsString(value);
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return SerializationUtils.MAPPER.readValue(json, type);
    }
}
