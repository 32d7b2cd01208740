/*
 * Serves an OpenAPI post endpoint that reads chosen fields of given bills of any form and returns
 * one map per row, keyed by the requested field names. The caller's field list drives both the
 * select string of the query and the per-row reading in buildMap. Any base-data reference value is
 * turned into a master id or primary key by getBaseDataMasterId. Blank or empty inputs return a
 * successful empty list, and any exception becomes a failed result with code 999 and null data.
 */
package kd.scmc.iscc.mservice.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 获取单据信息
 **/
@ApiController(desc = "跨租户单据信息查询接口",value = "iscc")
public class QueryCtBillInfoService implements Serializable {

    private static Log logger= LogFactory.getLog(QueryCtBillInfoService.class);
    private static final String ERR_CODE_SYS_EX = "999";

    @ApiPostMapping("getQueryBillInfo")
    public CustomApiResult<List<Map<String,Object>>> getQueryBillInfo(@ApiParam("需要查询的单据标识") String formId,
                                                                      @ApiParam("需要查询的单据id") Set<Long> billId,
                                                                      @ApiParam("需要查询的字段信息")List<String> queryFields){
        // The default is a success holding an empty list, so the early return for missing input
        // still reports success.
        CustomApiResult<List<Map<String,Object>>> result = CustomApiResult.success(new ArrayList<>(16));
        try {
            logger.info("接口入参为formId：" + formId +"，billIds :" + billId +"，queryField：" + queryFields);
            if (StringUtils.isBlank(formId)||billId==null||billId.isEmpty()||queryFields == null || queryFields.isEmpty()){
                return result;
            }
            // The field names are joined into one select string, e.g. ["billno","org"] gives
            // "billno,org". The same list is used again to read each row, so each name must match
            // a column the query returns.
            String fields = queryFields.stream().collect(Collectors.joining(","));
            // Try-with-resources closes the data set once buildMap has read all of its rows.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("QueryCtBillInfoService_query",formId, fields,
                    new QFilter("id", "in", billId).toArray(),null)) {
                result.setData(buildMap(queryFields, dataSet));
            }
        }catch (Exception e){
            // The message carries the full stack trace text rather than just the exception
            // message.
            result = CustomApiResult.fail(ERR_CODE_SYS_EX, ExceptionUtils.getExceptionStackTraceMessage(e));
            result.setData(null);
        }
        return result;
    }

    /**
     * 数据转换
     * @param selectFields
     * @param billData
     * @return
     */
    private List<Map<String,Object>> buildMap(List<String> selectFields,DataSet billData){
      List<Map<String,Object>> returnData = new ArrayList<>(16);
        // Rows are read in data-set order with one map per row, so a bill that yields several
        // rows, such as one per entry, gives several maps.
        while (billData.hasNext()){
            Map<String,Object> map = new HashMap<>(selectFields.size());
            Row row = billData.next();
            for (String field : selectFields) {
                Object value = row.get(field);
                // Base-data references arrive as DynamicObject values and are replaced by an id,
                // so the returned maps hold only plain values.
                if (value instanceof  DynamicObject) {
                    map.put(field, getBaseDataMasterId((DynamicObject)value));
                } else {
                    map.put(field, value);
                }
            }
            returnData.add(map);
        }
        return  returnData;
    }

    /**
     * 核心数据,基础资料返回masterId
     * @param baseData
     * @return
     */
    private Object getBaseDataMasterId(DynamicObject baseData){
        BasedataEntityType mainEntityType = (BasedataEntityType)baseData.getDataEntityType();
        // If the entity type declares a masterid property, its value is returned: a referenced
        // object gives its primary key, and any other value is passed back as it is. Without that
        // property, the object's own primary key is returned.
        IDataEntityProperty property = mainEntityType.findProperty("masterid");
        if (property != null) {
            Object masterObj = baseData.get("masterid");
            if(masterObj instanceof DynamicObject) {
                return ((DynamicObject)masterObj).getPkValue();
            }else{
                return masterObj;
            }
        }else{
            return  baseData.getPkValue();
        }
    }
}
