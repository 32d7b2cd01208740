// Stand-in of the host platform: a filter, tested on loaded objects; and/or apply left to right.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class QFilter {
    private static final List<String> COMPARES = List.of("=", "!=", "<>", "in", "not in", "like", ">", ">=", "<", "<=");
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        if (!COMPARES.contains(this.cp)) {
            throw new KDBizException("不支持的比较符[" + cp + "]。");
        }
        this.value = value;
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, QCP.like, value);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {true, filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {false, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Adds the property paths of this filter and its nested ones. */
    public void collectProperties(Set<String> paths) {
        paths.add(property);
        nests.forEach(nest -> ((QFilter) nest[1]).collectProperties(paths));
    }

    /** Tests an object; rowEntries fixes the entry row of a query row per entry name (a null row matches nothing). */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> rowEntries) {
        boolean result = matches(resolve(obj, property, rowEntries));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj, rowEntries);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean matches(List<Object> candidates) {
        for (Object candidate : candidates) {
            Object actual = candidate instanceof DynamicObject ? ((DynamicObject) candidate).getPkValue() : candidate;
            if (matches(actual)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case "like":
                // Here like only tests that the text contains the value with every % taken out, so
                // "a%b" needs "ab" in the text and _ is a plain character, unlike SQL LIKE, where
                // % stands for any run of characters and _ for exactly one.
                return actual != null && actual.toString().contains(value.toString().replace("%", ""));
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int c = compare(actual, value);
                return cp.equals(">") ? c > 0 : cp.equals(">=") ? c >= 0 : cp.equals("<") ? c < 0 : cp.equals("<=") && c <= 0;
        }
    }

    private Collection<?> values() {
        return value instanceof Collection ? (Collection<?>) value
            : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    private static boolean same(Object actual, Object expected) {
        if (expected instanceof DynamicObject) {
            expected = ((DynamicObject) expected).getPkValue();
        }
        return actual == null || expected == null ? actual == expected : compare(actual, expected) == 0;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return a.toString().equals(b.toString()) ? 0 : 1;
        }
        return a.toString().compareTo(b.toString());
    }

    /** The values a path reaches from an object: through references, and through every row of an entry. */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> rowEntries) {
        List<Object> found = new ArrayList<>();
        resolve(obj, path.trim().split("\\."), 0, rowEntries, found);
        return found;
    }

    private static void resolve(Object current, String[] parts, int i, Map<String, DynamicObject> rowEntries,
                                List<Object> found) {
        if (i == parts.length || current == null) {
            found.add(current);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        if (obj.getDataEntityType() != null && obj.getDataEntityType().getEntries().containsKey(parts[i])) {
            if (rowEntries != null && rowEntries.containsKey(parts[i])) {
                if (rowEntries.get(parts[i]) != null) {
                    resolve(rowEntries.get(parts[i]), parts, i + 1, null, found);
                }
                return;
            }
            for (DynamicObject row : obj.getDynamicObjectCollection(parts[i])) {
                resolve(row, parts, i + 1, null, found);
            }
            return;
        }
        resolve(obj.get(parts[i]), parts, i + 1, null, found);
    }
}
