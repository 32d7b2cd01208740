// Stand-in of the host platform: an entity without a bill status.
package kd.bos.entity;

import java.util.Map;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name, Map<String, String> fields, Map<String, MainEntityType> entries) {
        super(name, "t_" + name, fields, entries);
    }
}
