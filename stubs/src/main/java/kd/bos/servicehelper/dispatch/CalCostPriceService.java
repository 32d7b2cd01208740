// Stand-in of the host platform: the cost price service; an entry's cost price is the cost of the material in its parameters.
package kd.bos.servicehelper.dispatch;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CalCostPriceService {

    /** Entry id -> {"price": cost of the material named by the "material" parameter}; entries without one are left out. */
    public Map<Object, Map<String, Object>> getPrice(Map<Long, Map<String, Object>> params) {
        Map<Object, Map<String, Object>> result = new HashMap<>();
        params.forEach((entryId, param) -> {
            DynamicObject material = BusinessDataServiceHelper.loadSingle(param.get("material"), "bd_material");
            if (material != null) {
                result.put(entryId, Map.of("price", material.getBigDecimal("cost")));
            }
        });
        return result;
    }
}
