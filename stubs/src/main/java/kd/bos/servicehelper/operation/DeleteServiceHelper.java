// Stand-in of the host platform: deletes the objects a filter matches, with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject[] objs = BusinessDataServiceHelper.load(entity, "id", filters);
        for (DynamicObject obj : objs) {
            Object[] id = {obj.getPkValue()};
            DB.execute(null, "DELETE FROM " + type.getAlias() + " WHERE fid = ?", id);
            for (MainEntityType entry : type.getEntries().values()) {
                DB.execute(null, "DELETE FROM " + entry.getAlias() + " WHERE fid = ?", id);
            }
        }
        return objs.length;
    }
}
