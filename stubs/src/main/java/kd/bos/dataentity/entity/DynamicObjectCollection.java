// Stand-in of the host platform: the rows of an entry, or of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final MainEntityType entryType;

    public DynamicObjectCollection(MainEntityType entryType) {
        this.entryType = entryType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entryType);
        add(row);
        return row;
    }
}
