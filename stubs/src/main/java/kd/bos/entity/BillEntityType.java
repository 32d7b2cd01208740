// Stand-in of the host platform: an entity with a bill status.
package kd.bos.entity;

import java.util.Map;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name, Map<String, String> fields, Map<String, MainEntityType> entries) {
        super(name, "t_" + name, fields, entries);
    }

    public String getBillStatus() {
        return "billstatus";
    }
}
