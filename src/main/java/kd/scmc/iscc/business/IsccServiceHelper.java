/*
 * Keeps the collaboration record table in step with bills. The add method asks IsccRecordService
 * which of the given bills need a row and saves one row per returned id, holding the form id and
 * bill id. The delete method removes rows matching the form and any of the given ids.
 */
package kd.scmc.iscc.business;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.iscc.mservice.IsccRecordService;
import kd.scmc.iscc.servicehelper.ServiceFactory;

/**
 * 协同记录表的写入与删除
 */
public class IsccServiceHelper {

    private static final String RECORD = "iscc_collaborarecord";

    /** 满足记录表配置且尚未记录的单据，各写一行记录 */
    public static void addIsccRecordByTask(String formId, String op, List<Long> billIds) {
        IsccRecordService service = ServiceFactory.getService(IsccRecordService.class);
        List<Long> recordIds = service.getIsRecordBillIds(formId, billIds, op);
        // An empty id list from the service leads to saving an empty array.
        DynamicObject[] records = new DynamicObject[recordIds.size()];
        for (int i = 0; i < records.length; i++) {
            records[i] = BusinessDataServiceHelper.newDynamicObject(RECORD);
            records[i].set("billentity", formId);
            records[i].set("billid", recordIds.get(i));
        }
        SaveServiceHelper.save(records);
    }

    /** 删除该单据这些id的记录 */
    public static void delIsccRecordByTask(String formId, String op, List<Long> billIds) {
        // Ids that have no row are simply not matched.
        QFilter filter = new QFilter("billentity", "=", formId).and("billid", "in", billIds);
        DeleteServiceHelper.delete(RECORD, filter.toArray());
    }
}
