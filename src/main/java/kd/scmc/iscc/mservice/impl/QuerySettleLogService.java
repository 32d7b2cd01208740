/*
 * Serves an OpenAPI post endpoint that takes a settlement bill form and bill ids and returns the
 * settlement logs that reference those bills. Each log comes back with its entries and the
 * supplier/demand pairs of each entry's settlement relation. Three queries run in order: the ids
 * of matching logs, then the log headers with their created entries, then the relation details.
 * settleLogListMap groups entry rows under one map per log id. relationListMap keeps one list per
 * relation id, and every entry with that relation points to it, so the third query fills lists
 * already placed in the result. Errors become a failed result with code 999 and null data.
 */
package kd.scmc.iscc.mservice.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询结算记录及其结算关系
 **/
@ApiController(desc = "结算记录查询接口", value = "iscc")
public class QuerySettleLogService implements Serializable {

    private static final long serialVersionUID = -526336412303211432L;
    private static Log logger = LogFactory.getLog(QuerySettleLogService.class);
    private static final String ERR_CODE_SYS_EX = "999";

    @ApiPostMapping("getSettleLogParam")
    public CustomApiResult<List<Map<String, Object>>> getSettleLogParam(@ApiParam("需要查询的结算单标识") String formId, @ApiParam("需要查询的结算单ID") List<Long> billIds) {

        // The default is a success with an empty list, so each early return reports success with
        // no data.
        CustomApiResult<List<Map<String, Object>>> result = CustomApiResult.success(new ArrayList<>(16));
        try {
            if (StringUtils.isBlank(formId) || billIds == null || billIds.isEmpty()) {
                logger.info("billIds :" + billIds);
                return result;
            }

            // The class name joined with the method name serves as the algorithm key for all three
            // queries.
            String algo = this.getClass().getName() + "getSettleLogParam";
            Set<Long> settleIds = new HashSet<>(billIds.size());
            // This first pass only finds which logs hold an entry for one of the bills with the
            // matching bill type. Their full entries are loaded in the next query.
            try (DataSet settleLogIdData = QueryServiceHelper.queryDataSet(algo, "iscc_ism_settlelog", "id",
                    new QFilter("entryentity.settlebillid", "in", billIds).and("entryentity.settlebilltype", "=", formId).toArray(), null)) {
                while (settleLogIdData.hasNext()) {
                    Row row = settleLogIdData.next();
                    settleIds.add(row.getLong("id"));
                }
            }
            // When no log matches, the empty success result is returned and the other two queries
            // are skipped.
            if (settleIds.isEmpty()) {
                return result;
            }

            Map<Long, List<Map<String, Long>>> relationListMap = new HashMap<>(16);

            Map<Long, Map<String, Object>> settleLogListMap = new HashMap<>(billIds.size());

            // Entry fields are selected flat, so each row is one entry joined with its log header.
            // Only entries flagged iscreat are read, so the entries of a log may differ from those
            // matched by the first query.
            try (DataSet settleLog = QueryServiceHelper.queryDataSet(algo, "iscc_ism_settlelog",
                    "id,sourceid,sourcetype,sourcenum,tenantid,account,entryentity.settlebillid as settlebillid," +
                            "entryentity.settlebilltype as settlebilltype,entryentity.settlebillno as settlebillno," +
                            "entryentity.tgttenantid as tgttenantid ,entryentity.tgtaccount as tgtaccount,entryentity.settlerelation as settlerelation",
                    new QFilter("id", "in", settleIds).and("entryentity.iscreat", "=", true).toArray(), null)) {
                while (settleLog.hasNext()) {

                    Row row = settleLog.next();
                    Long id = row.getLong("id");
                    Long settlerelation = row.getLong("settlerelation");
                    // One list per relation id, created the first time that id is seen and shared
                    // by every later entry with the same id.
                    List<Map<String, Long>> relationList = relationListMap.get(settlerelation);
                    if (relationList == null) {
                        relationList = new ArrayList<>();
                        relationListMap.put(settlerelation, relationList);
                    }
                    Map<String, Object> settleLogMap = settleLogListMap.get(id);

                    // Header fields are copied only from the first row of each log; later rows of
                    // the same log only add entries.
                    if (settleLogMap == null) {
                        settleLogMap = new HashMap<>(16);
                        settleLogMap.put("id", id);
                        settleLogMap.put("sourceid", row.get("sourceid"));
                        settleLogMap.put("sourcetype", row.get("sourcetype"));
                        settleLogMap.put("sourcenum", row.get("sourcenum"));
                        settleLogMap.put("tenantid", row.get("tenantid"));
                        settleLogMap.put("account", row.get("account"));
                        settleLogMap.put("entryentity", new ArrayList<Map<String, Object>>(16));
                        settleLogListMap.put(id, settleLogMap);
                    }
                    List<Map<String, Object>> entrys = (List<Map<String, Object>>) settleLogMap.get("entryentity");
                    Map<String, Object> entryMap = new HashMap<>(16);
                    entryMap.put("settlebillid", row.get("settlebillid"));
                    entryMap.put("settlebilltype", row.get("settlebilltype"));
                    entryMap.put("settlebillno", row.get("settlebillno"));
                    entryMap.put("tgttenantid", row.get("tgttenantid"));
                    entryMap.put("tgtaccount", row.get("tgtaccount"));
                    // The entry stores a reference to the shared list, not a copy, so the
                    // supplier/demand pairs added by the third query appear here.
                    entryMap.put("settlerelation", relationList);
                    // The raw relation id is kept under its own key because settlerelation now
                    // holds the list.
                    entryMap.put("settlerelationId", settlerelation);
                    entrys.add(entryMap);
                }
            }
            // Log maps go into the result before the relation query runs, and their relation lists
            // are filled in place afterwards. Log order follows HashMap iteration, not query
            // order.
            result.getData().addAll(settleLogListMap.values());

            if (relationListMap.isEmpty()) {
                return result;
            }
            try (DataSet settleRelation = QueryServiceHelper.queryDataSet(algo, "ism_settlerelations", "id," +
                            "settlerelationdetail.supplier as supplier , settlerelationdetail.demand as demand"
                    , new QFilter("id", "in", relationListMap.keySet()).toArray(), null)) {
                while (settleRelation.hasNext()) {
                    Row row = settleRelation.next();
                    Long id = row.getLong("id");
                    List<Map<String, Long>> relationList = relationListMap.get(id);
                    // Each relation detail row gives one supplier/demand pair, appended to the
                    // list shared by all entries with that relation id.
                    Map<String, Long> relationMap = new HashMap<>(2);
                    relationMap.put("supplier", row.getLong("supplier"));
                    relationMap.put("demand", row.getLong("demand"));
                    relationList.add(relationMap);
                }
            }

        } catch (Throwable e) {
            // Any Throwable is caught here, and only its message is returned, without the stack
            // trace.
            result = CustomApiResult.fail(ERR_CODE_SYS_EX, e.getMessage());
            result.setData(null);
        }
        return result;
    }

}
