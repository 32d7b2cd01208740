package kd.scmc.iscc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Objects for the tests, made and saved through the host's stand-in. */
public class TestData {

    /** A new object with that id (0: a new one is given on saving) and the field values in pairs. */
    public static DynamicObject of(String entity, long id, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }

    public static DynamicObject save(String entity, long id, Object... fieldValues) {
        DynamicObject obj = of(entity, id, fieldValues);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
