// Stand-in of the host platform: the parameter of a compensable (EC) service.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public Long getLong(String key) {
        Object value = get(key);
        return value == null ? null : Long.valueOf(value.toString());
    }
}
