/*
 * Loads the settlement field-mapping JSON from the classpath once into a map from form id to sync
 * key to BillFieldInfo, which callers then query by form id.
 */
package kd.scmc.iscc.ism.model.mapcfg;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.util.JSONUtils;
import kd.scmc.iscc.ism.model.mapcfg.fieldinfo.BillFieldInfo;

/** 结算单据字段映射，取自 iscc_settlebill_mapcfg.json：单据标识 -> 同步字段 -> 单据字段路径 */
public class SettleBillMapCfg {

    private final Map<String, Map<String, BillFieldInfo>> billFieldInfos = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static SettleBillMapCfg buildAll() throws IOException {
        SettleBillMapCfg cfg = new SettleBillMapCfg();
        try (InputStream in = SettleBillMapCfg.class.getResourceAsStream("/iscc_settlebill_mapcfg.json")) {
            Map<String, Map<String, String>> forms =
                JSONUtils.cast(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
            forms.forEach((formId, fields) -> {
                Map<String, BillFieldInfo> infos = new HashMap<>(fields.size());
                fields.forEach((key, path) -> infos.put(key, new BillFieldInfo(path)));
                cfg.billFieldInfos.put(formId, infos);
            });
        }
        return cfg;
    }

    public Map<String, BillFieldInfo> getBillFieldInfoMap(String formId) {
        // A form id absent from the file gives null, not an empty map.
        return billFieldInfos.get(formId);
    }
}
