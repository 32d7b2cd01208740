/*
 * Writes a coop status straight into a bill's table, on the bill type's own database route and
 * table alias, for bill types whose metadata declares coopstatus.
 */
package kd.scmc.iscc.common.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 单据协同状态的更新
 */
public class UpdateCoopStatusUtils {

    /** 单据有协同状态字段时，设置该单据的协同状态 */
    public static void updateCoopStatus(String srcBill, Long srcBillId, String coopStatus) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(srcBill);
        // Bill types without the property are skipped with no error.
        if (type.findProperty("coopstatus") == null) {
            return;
        }
        // This is a direct SQL update, so no save operation or its logic runs for the bill.
        DB.execute(new DBRoute(type.getDBRouteKey()), "update " + type.getAlias() + " set fcoopstatus = ? where fid = ?",
                new Object[]{coopStatus, srcBillId});
    }
}
