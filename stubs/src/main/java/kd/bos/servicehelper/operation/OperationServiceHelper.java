// Stand-in of the host platform: bill operations by status (A saved, B submitted, C audited).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    /** Operation to {status it needs, status it leaves}; delete leaves none. */
    private static final Map<String, String[]> RULES = Map.of("save", new String[] {"A", "A"},
        "submit", new String[] {"A", "B"}, "unsubmit", new String[] {"B", "A"}, "audit", new String[] {"B", "C"},
        "unaudit", new String[] {"C", "A"}, "delete", new String[] {"A", null});

    /**
     * The option is ignored here, and the status checks come from the fixed table above, not from
     * the operation settings, plug-ins and validators the platform runs for the entity.
     */
    public static OperationResult executeOperate(String op, String entity, Object[] ids, OperateOption option) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
        OperationResult result = operate(op, bills);
        Set<Long> found = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
        String missing = Arrays.stream(ids).filter(id -> !found.contains(Long.valueOf(id.toString())))
            .map(id -> "单据[" + id + "]不存在。").collect(Collectors.joining(" "));
        if (!missing.isEmpty()) {
            result.setSuccess(false);
            result.setMessage((result.getMessage() + " " + missing).trim());
        }
        return result;
    }

    static OperationResult operate(String op, DynamicObject[] bills) {
        OperationResult result = new OperationResult();
        String[] rule = RULES.get(op);
        List<String> errors = new ArrayList<>();
        for (DynamicObject bill : bills) {
            MainEntityType type = bill.getDataEntityType();
            boolean isBill = type instanceof BillEntityType;
            String status = isBill ? bill.getString("billstatus") : "";
            boolean isNew = "save".equals(op) && (bill.getLong("id") == 0 || status.isEmpty());
            if (rule == null || isBill && !isNew && !rule[0].equals(status)) {
                errors.add("单据[" + bill.getString(isBill ? "billno" : "id") + "]状态为[" + status + "]，不能执行操作[" + op + "]。");
                continue;
            }
            if (rule[1] == null) {
                DeleteServiceHelper.delete(type.getName(), new QFilter("id", "=", bill.getPkValue()).toArray());
            } else {
                if (isBill) {
                    bill.set("billstatus", rule[1]);
                }
                SaveServiceHelper.save(new DynamicObject[] {bill});
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        result.setSuccess(errors.isEmpty());
        result.setMessage(String.join(" ", errors));
        return result;
    }
}
