// Stand-in of the host platform: one row of a query: an object, and the entry row it stands for.
package kd.bos.algo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class Row {
    private final DynamicObject obj;
    private final Map<String, DynamicObject> rowEntries;
    private final Map<String, String> aliases;

    public Row(DynamicObject obj, Map<String, DynamicObject> rowEntries, Map<String, String> aliases) {
        this.obj = obj;
        this.rowEntries = rowEntries;
        this.aliases = aliases;
    }

    /** The value of a column; a reference gives the referenced object. */
    public Object get(String column) {
        List<Object> values = QFilter.resolve(obj, aliases.getOrDefault(column, column), rowEntries);
        return values.isEmpty() ? null : values.get(0);
    }

    public Long getLong(String column) {
        Object value = get(column);
        return value instanceof DynamicObject ? (Long) ((DynamicObject) value).getPkValue()
            : value == null ? null : ((Number) value).longValue();
    }

    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }
}
