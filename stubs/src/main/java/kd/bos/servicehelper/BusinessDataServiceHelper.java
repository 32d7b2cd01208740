// Stand-in of the host platform: loads whole objects (select lists are ignored) and filters them with QFilter.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return select(EntityMetadataCache.getDataEntityType(entity), null, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] ids, MainEntityType type) {
        return select(type, null, new QFilter("id", "in", ids).toArray()).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object id, String entity) {
        if (id == null) {
            return null;
        }
        List<DynamicObject> found = select(EntityMetadataCache.getDataEntityType(entity), id, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    /**
     * No cache is kept in this stub, so every call reads the database afresh, unlike the
     * platform's cache-backed loads.
     */
    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, selectFields, filters);
    }

    /**
     * Like the cached single load above, this reads the database each time instead of answering
     * from the platform's cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, null, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    /** The objects of an entity, in id order, with their entries; only the one with that id where id is given. */
    public static List<DynamicObject> select(MainEntityType type, Object id, QFilter[] filters) {
        Map<Long, DynamicObject> objs = new LinkedHashMap<>();
        read(type, "fid", id, objs::put);
        for (MainEntityType entry : type.getEntries().values()) {
            read(entry, "fentryid", id, (parentId, row) -> {
                if (objs.containsKey(parentId)) {
                    objs.get(parentId).getDynamicObjectCollection(entry.getName()).add(row);
                }
            });
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : objs.values()) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f.test(obj, null))) {
                result.add(obj);
            }
        }
        return result;
    }

    private static void read(MainEntityType type, String idColumn, Object id, BiConsumer<Long, DynamicObject> sink) {
        String where = id == null ? "" : " WHERE fid = ?";
        String order = "fid".equals(idColumn) ? "fid" : "fid, fseq";
        DB.query(null, "SELECT * FROM " + type.getAlias() + where + " ORDER BY " + order,
            id == null ? null : new Object[] {id}, rs -> {
                while (rs.next()) {
                    DynamicObject obj = new DynamicObject(type);
                    obj.set("id", rs.getLong(idColumn));
                    for (String key : type.getFields().keySet()) {
                        obj.set(key, rs.getObject("f" + key));
                    }
                    sink.accept(rs.getLong("fid"), obj);
                }
                return null;
            });
    }
}
