// Stand-in of the host platform: text helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static String join(Object[] values, char separator) {
        return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(String.valueOf(separator)));
    }
}
