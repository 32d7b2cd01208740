// Stand-in of the host platform: writes objects and their entries; new ids for those whose id is 0.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            DynamicObject obj = objs[i];
            MainEntityType type = obj.getDataEntityType();
            write(type, obj, "fid", Collections.emptyList());
            for (MainEntityType entry : type.getEntries().values()) {
                DB.execute(null, "DELETE FROM " + entry.getAlias() + " WHERE fid = ?", new Object[] {obj.getPkValue()});
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(entry.getName())) {
                    write(entry, row, "fentryid", List.of(obj.getPkValue(), seq++));
                }
            }
            ids[i] = obj.getPkValue();
        }
        return ids;
    }

    /** Runs the save operation on the objects: a new bill starts in A, an existing one must be in A. */
    public static OperationResult saveOperate(String op, String entity, DynamicObject[] objs, OperateOption option) {
        return OperationServiceHelper.operate(op, objs);
    }

    private static void write(MainEntityType type, DynamicObject obj, String idColumn, List<Object> parent) {
        if (obj.getLong("id") == 0) {
            obj.set("id", DB.genLongId());
        }
        List<String> columns = new ArrayList<>(List.of(idColumn));
        List<Object> values = new ArrayList<>(List.of(obj.getPkValue()));
        if (!parent.isEmpty()) {
            columns.addAll(List.of("fid", "fseq"));
            values.addAll(parent);
        }
        for (String key : type.getFields().keySet()) {
            columns.add("f" + key);
            values.add(type.getRefEntity(key) != null ? (Object) obj.getLong(key) : obj.get(key));
        }
        DB.execute(null, "MERGE INTO " + type.getAlias() + " (" + String.join(",", columns) + ") KEY(" + idColumn
            + ") VALUES (" + String.join(",", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
    }
}
