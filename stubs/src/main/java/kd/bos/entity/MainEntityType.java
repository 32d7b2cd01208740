// Stand-in of the host platform: an entity (or entry) type read from its metadata file.
package kd.bos.entity;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType {
    private static final Set<String> PLAIN = Set.of("text", "long", "int", "boolean", "decimal", "date");
    private final String name;
    private final String alias;
    private final Map<String, String> fields;
    private final Map<String, MainEntityType> entries;

    public MainEntityType(String name, String alias, Map<String, String> fields, Map<String, MainEntityType> entries) {
        this.name = name;
        this.alias = alias;
        this.fields = fields;
        this.entries = entries;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getDBRouteKey() {
        return "scm";
    }

    /** Field key to its type: text, long, int, boolean, decimal, date or a referenced entity's number. */
    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, MainEntityType> getEntries() {
        return entries;
    }

    public IDataEntityProperty findProperty(String key) {
        return "id".equals(key) || fields.containsKey(key) || entries.containsKey(key) ? () -> key : null;
    }

    /** The referenced entity's number when the field is a reference, else null. */
    public String getRefEntity(String key) {
        String type = fields.get(key);
        return type == null || PLAIN.contains(type) ? null : type;
    }
}
