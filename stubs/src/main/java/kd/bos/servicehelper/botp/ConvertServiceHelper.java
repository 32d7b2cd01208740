// Stand-in of the host platform: bill conversion (push), copying the fields that source and target share.
package kd.bos.servicehelper.botp;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ConvertServiceHelper {

    /** Makes one target bill (status A) from the source bill; the rule id is not looked at. */
    public static Set<Long> push(String srcEntity, Long srcBillId, String tarEntity, String ruleId) {
        DynamicObject src = BusinessDataServiceHelper.loadSingle(srcBillId, srcEntity);
        if (src == null) {
            throw new KDBizException("源单[" + srcEntity + "]" + srcBillId + "不存在，无法下推。");
        }
        DynamicObject tar = BusinessDataServiceHelper.newDynamicObject(tarEntity);
        copy(src, tar);
        if (tar.getDataEntityType() instanceof BillEntityType) {
            tar.set(((BillEntityType) tar.getDataEntityType()).getBillStatus(), "A");
        }
        SaveServiceHelper.save(new DynamicObject[]{tar});
        Set<Long> ids = new LinkedHashSet<>();
        ids.add((Long) tar.getPkValue());
        return ids;
    }

    private static void copy(DynamicObject src, DynamicObject tar) {
        MainEntityType srcType = src.getDataEntityType();
        MainEntityType tarType = tar.getDataEntityType();
        tarType.getFields().keySet().stream().filter(key -> srcType.findProperty(key) != null)
                .forEach(key -> tar.set(key, src.get(key)));
        tarType.getEntries().keySet().stream().filter(key -> srcType.getEntries().containsKey(key))
                .forEach(key -> src.getDynamicObjectCollection(key)
                        .forEach(row -> copy(row, tar.getDynamicObjectCollection(key).addNew())));
    }
}
