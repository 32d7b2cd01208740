/*
 * Sets fstatus and fmessage on the t_iscc_billrelupdatelog row whose fid is logId, by direct SQL
 * on the scm route. The success and fail methods run the identical update, so the stored status is
 * whatever the caller passes.
 */
package kd.scmc.iscc.business.billrelupdate;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BillRelUpdateLogHelper {

    public static void updateLogSuccessStatus(Long logId, String status, String msg) {
        updateLog(logId, status, msg);
    }

    public static void updateLogFailStatus(Long logId, String status, String msg) {
        updateLog(logId, status, msg);
    }

    private static void updateLog(Long logId, String status, String msg) {
        DB.execute(new DBRoute("scm"), "update t_iscc_billrelupdatelog set fstatus = ?, fmessage = ? where fid = ?",
                new Object[] {status, msg, logId});
    }
}
