// Stand-in of the host platform: an object of an entity, values by key; references are loaded when first read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {
    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** A typed object starts at its fields' defaults; with a null type it is a plain row of values. */
    public DynamicObject(MainEntityType type) {
        this.type = type;
        if (type != null) {
            values.put("id", 0L);
            type.getFields().forEach((key, fieldType) -> set(key, null));
            type.getEntries().forEach((key, entryType) -> values.put(key, new DynamicObjectCollection(entryType)));
        }
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Object get(String key) {
        check(key);
        Object value = values.get(key);
        String refEntity = type == null ? null : type.getRefEntity(key);
        if (refEntity != null && value instanceof Long) {
            value = BusinessDataServiceHelper.loadSingle(value, refEntity);
            values.put(key, value);
        }
        return value;
    }

    public void set(String key, Object value) {
        check(key);
        values.put(key, type == null ? value : convert("id".equals(key) ? "long" : type.getFields().get(key), value));
    }

    private void check(String key) {
        if (type != null && type.findProperty(key) == null) {
            throw new KDBizException("实体[" + type.getName() + "]没有属性[" + key + "]。");
        }
    }

    private Object convert(String fieldType, Object value) {
        switch (fieldType) {
            case "text":
                return value == null ? "" : value.toString();
            case "long":
                return value == null ? 0L : ((Number) value).longValue();
            case "int":
                return value == null ? 0 : ((Number) value).intValue();
            case "boolean":
                return value != null && (Boolean.TRUE.equals(value) || "true".equals(value) || "1".equals(value.toString()));
            case "decimal":
                return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
            case "date":
                return value instanceof Number ? new Date(((Number) value).longValue()) : value instanceof String ? parseDate((String) value) : value;
            default:
                if (value == null || value instanceof DynamicObject) {
                    return value;
                }
                long id = Long.parseLong(value.toString());
                return id == 0 ? null : (Object) id;
        }
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new KDBizException("日期格式错误：" + text);
        }
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    /** A reference gives its id without loading it. */
    public long getLong(String key) {
        check(key);
        Object value = values.get(key);
        return value instanceof DynamicObject ? (Long) ((DynamicObject) value).getPkValue()
            : value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String key) {
        Object value = get(key);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }
}
