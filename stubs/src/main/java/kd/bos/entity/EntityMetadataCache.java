// Stand-in of the host platform: reads /metadata/<number>.json once and makes the entity's tables.
package kd.bos.entity;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            type = read(number);
            DB.createTables(type);
            TYPES.put(number, type);
        }
        return type;
    }

    private static MainEntityType read(String number) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + number + ".json")) {
            if (in == null) {
                throw new KDBizException("实体[" + number + "]的元数据不存在。");
            }
            Map<String, Map<String, Object>> meta = new ObjectMapper().readValue(in, new TypeReference<>() {});
            Map<String, String> fields = fields(meta.get("fields"));
            Map<String, MainEntityType> entries = new LinkedHashMap<>();
            Map<String, Object> entryMeta = meta.getOrDefault("entries", Map.of());
            entryMeta.forEach((key, entry) -> entries.put(key, new MainEntityType(key, "t_" + number + "_" + key,
                fields(((Map<String, Map<String, Object>>) entry).get("fields")), Map.of())));
            return fields.containsKey("billstatus") ? new BillEntityType(number, fields, entries)
                : new BasedataEntityType(number, fields, entries);
        } catch (java.io.IOException e) {
            throw new KDBizException("实体[" + number + "]的元数据无法读取：" + e.getMessage());
        }
    }

    private static Map<String, String> fields(Map<String, Object> fields) {
        Map<String, String> result = new LinkedHashMap<>();
        if (fields != null) {
            fields.forEach((key, type) -> result.put(key, (String) type));
        }
        return result;
    }
}
