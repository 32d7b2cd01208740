// Stand-in of the host platform: queries give one row an entry row when a selected field goes into an entry;
// a filter into an entry that no selected field goes into is met when one of that entry's rows meets the whole
// filter, and the object then gives one row (one for each row of the selected entries).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** Rows come in id order, which is the only order the callers ask for. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Row> rows = rows(type, aliases(selectFields), filters);
        return new DataSet(top >= 0 && rows.size() > top ? rows.subList(0, top) : rows);
    }

    /** Plain rows keyed by column; a reference gives its id. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, String> aliases = aliases(selectFields);
        DynamicObjectCollection result = new DynamicObjectCollection(null);
        for (Row row : rows(type, aliases, filters)) {
            DynamicObject plain = new DynamicObject(null);
            for (String column : aliases.keySet()) {
                Object value = row.get(column);
                plain.set(column, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            result.add(plain);
        }
        return result;
    }

    private static List<Row> rows(MainEntityType type, Map<String, String> aliases, QFilter[] filters) {
        Set<String> paths = new HashSet<>(aliases.values());
        QFilter[] all = filters == null ? new QFilter[0] : filters;
        Arrays.stream(all).forEach(f -> f.collectProperties(paths));
        paths.forEach(path -> checkPath(type, path));
        List<String> entryNames = entryNames(type, aliases.values());
        int selected = entryNames.size();
        entryNames(type, paths).stream().filter(name -> !entryNames.contains(name)).forEach(entryNames::add);
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.select(type, null, null)) {
            expand(obj, entryNames, selected, 0, new HashMap<>(), aliases, all, rows);
        }
        return rows;
    }

    private static List<String> entryNames(MainEntityType type, Collection<String> paths) {
        return paths.stream().map(p -> p.trim().split("\\.")[0])
            .filter(type.getEntries()::containsKey).distinct().collect(Collectors.toList());
    }

    /** Entries past the selected ones are only filtered on: their first row that meets the filter gives the row. */
    private static boolean expand(DynamicObject obj, List<String> entryNames, int selected, int i,
                                  Map<String, DynamicObject> fixed, Map<String, String> aliases, QFilter[] filters,
                                  List<Row> rows) {
        if (i == entryNames.size()) {
            if (!Arrays.stream(filters).allMatch(f -> f.test(obj, fixed))) {
                return false;
            }
            rows.add(new Row(obj, new HashMap<>(fixed), aliases));
            return true;
        }
        boolean added = false;
        List<DynamicObject> entries = obj.getDynamicObjectCollection(entryNames.get(i));
        for (DynamicObject entry : entries.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entries) {
            fixed.put(entryNames.get(i), entry);
            added |= expand(obj, entryNames, selected, i + 1, fixed, aliases, filters, rows);
            if (added && i >= selected) {
                break;
            }
        }
        return added;
    }

    /** Column name to field path, "a.b as c" naming the column c. */
    private static Map<String, String> aliases(String selectFields) {
        Map<String, String> aliases = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            aliases.put(parts.length > 1 ? parts[1].trim() : parts[0].trim(), parts[0].trim());
        }
        return aliases;
    }

    /** A selected or filtered path that the entity lacks throws, as the database would. */
    private static void checkPath(MainEntityType type, String path) {
        MainEntityType current = type;
        for (String key : path.trim().split("\\.")) {
            if (current == null || current.findProperty(key) == null) {
                throw new KDBizException("实体[" + type.getName() + "]没有字段[" + path + "]。");
            }
            String ref = current.getRefEntity(key);
            current = ref != null ? EntityMetadataCache.getDataEntityType(ref) : current.getEntries().get(key);
        }
    }
}
