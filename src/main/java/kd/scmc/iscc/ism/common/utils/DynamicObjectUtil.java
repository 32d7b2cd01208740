/*
 * Null-safe primary-key access, plus a lookup that returns a material's masterid object and falls
 * back to the material when its type lacks masterid or the value is null.
 */
package kd.scmc.iscc.ism.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtil {

    public static Object getPkValue(DynamicObject obj) {
        return obj == null ? null : obj.getPkValue();
    }

    /** 物料的主数据（masterid），没有则为物料本身 */
    public static DynamicObject getMaterialMasterObject(DynamicObject material) {
        if (material.getDataEntityType().findProperty("masterid") != null) {
            DynamicObject master = material.getDynamicObject("masterid");
            if (master != null) {
                return master;
            }
        }
        return material;
    }
}
