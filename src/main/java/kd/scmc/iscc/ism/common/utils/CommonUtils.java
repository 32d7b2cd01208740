/*
 * Null-safe map emptiness checks, in which a null map counts as empty.
 */
package kd.scmc.iscc.ism.common.utils;

import java.util.Map;

public class CommonUtils {

    public static boolean mapIsEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean mapIsNotEmpty(Map<?, ?> map) {
        return !mapIsEmpty(map);
    }
}
