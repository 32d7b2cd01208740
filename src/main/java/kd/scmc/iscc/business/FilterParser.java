/*
 * Parses a JSON list of condition objects into one QFilter, adding each field, compare and value
 * onto a base filter of id not equal to 0.
 */
package kd.scmc.iscc.business;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 服务配置过滤条件解析：JSON 条件列表 [{"field", "compare", "value"}]，各条件同时满足
 */
public class FilterParser {

    public static QFilter parseFilter(String filterStr, String billName) {
        // 空条件：所有单据都满足
        QFilter filter = new QFilter("id", QCP.not_equals, 0L);
        if (StringUtils.isBlank(filterStr)) {
            return filter;
        }
        for (Map<?, ?> condition : SerializationUtils.fromJsonStringToList(filterStr, Map.class)) {
            // field and compare must be JSON strings or the cast fails; value is passed through
            // with whatever type the JSON parser produced.
            filter.and((String) condition.get("field"), (String) condition.get("compare"), condition.get("value"));
        }
        return filter;
    }
}
