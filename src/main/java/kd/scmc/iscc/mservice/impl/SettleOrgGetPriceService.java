/*
 * Serves an OpenAPI endpoint that returns prices for settlement bills as a JSON string, choosing
 * between two remote services by pricing key. For "policyPrice", the bills named in the params are
 * loaded and passed whole to the scmc/plat QuoteService. For "costPrice", each bill entry becomes
 * a field map, built from the caller's header and entry field mappings, and all maps are sent to
 * the fi/cal CalCostPriceService. Both paths load bills with
 * BusinessDataServiceHelper.loadFromCache filtered on id. Both turn failures into a
 * KDBizException, which getPrice catches and reports as error code 999.
 */
package kd.scmc.iscc.mservice.impl;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.scmc.iscc.ism.common.errocode.ISMErrorCode;
import kd.scmc.iscc.ism.common.utils.CommonUtils;
import kd.scmc.iscc.ism.common.utils.DynamicObjectUtil;

@ApiController(value = "iscc", desc = "跨租户组织间结算取价接口")
public class SettleOrgGetPriceService implements Serializable {

    private static final long serialVersionUID = -949511776738086539L;
    private static final Log log = LogFactory.getLog(SettleOrgGetPriceService.class);

    @ApiPostMapping("getPrice")
    public CustomApiResult<String> getPrice(@ApiParam("取价标识") String pricingkey, @ApiParam("单据信息") String params) {
        CustomApiResult<String> result = new CustomApiResult<>();
        log.info("getPrice接口入参：pricingkey :" + pricingkey + "，params：" + params);
        try {
            switch (pricingkey) {
                case "policyPrice":
                    result.setData(JSONUtils.toString(callQuoteService(params)));
                    break;
                case "costPrice":
                    result.setData(JSONUtils.toString(getCalPriceService(params)));
                    break;
            }
        } catch (Exception e) {
            result.setErrorCode("999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> callQuoteService(String params) throws KDBizException {
        Map<String, Object> map = null;
        Object[] param = null;
        String failReason = null;
        try {
            map = JSONUtils.cast(params, Map.class);
            Long orgId = (Long) map.get("orgId");
            String billEntity = map.get("billentity").toString();
            List<Long> billIds = (List<Long>) map.get("billId");
            QFilter qFilter = new QFilter("id", QCP.in, billIds);
            Map<Object, DynamicObject> dynamicObjectMap =
                BusinessDataServiceHelper.loadFromCache(billEntity, qFilter.toArray());
            DynamicObject[] objArr = dynamicObjectMap.values().toArray(new DynamicObject[0]);
            // The arguments are positional for quoteByDynObj: orgId, the loaded bills, the entity
            // name, then Boolean.FALSE.
            param = new Object[] {orgId, objArr, billEntity, Boolean.FALSE};
        } catch (IOException e) {
            log.info("组织间结算：getPrice取价接口失败：", e);
            throw new KDBizException(ISMErrorCode.quotePurSalFail(e.getMessage()));
        }
        boolean isSuccess = true;
        Map<String, Object> priceMap = new HashMap<>();
        try {
            log.info("组织间结算：调用采购、销售取价接口参数：" + Arrays.toString(param));
            priceMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scmc", "plat", "QuoteService",
                "quoteByDynObj", param);
            log.info("组织间结算：调用采购、销售取价接口结果：" + priceMap);
            // The quote service can report failure through a non-empty "msg" entry instead of an
            // exception. Both that message and a thrown exception's stack trace end up in
            // failReason, are logged with orgId and entity, and are rethrown as quotePurSalFail.
            failReason = (String) priceMap.get("msg");
            if (StringUtils.isNotEmpty(failReason)) {
                isSuccess = false;
            }
        } catch (Exception e) {
            isSuccess = false;
            failReason = ExceptionUtils.getExceptionStackTraceMessage(e);
        }
        if (!isSuccess) {
            log.info("组织间结算：调用采购、销售取价接口失败：" + param[0] + "-" + param[2] + "[" + failReason + "]");
            throw new KDBizException(ISMErrorCode.quotePurSalFail(failReason));
        }
        return priceMap;
    }

    @SuppressWarnings("unchecked")
    private Map<Object, Map<String, Object>> getCalPriceService(String paramStr) throws KDBizException {

        Map<Long, Map<String, Object>> allParams = new HashMap<>();
        try {
            Map<String, Object> map = JSONUtils.cast(paramStr, Map.class);
            String billEntity = map.get("billentity").toString();
            List<Long> billIds = (List<Long>) map.get("billIds");
            Map<String, String> headfieldMap = new HashMap<>();// 表头字段组取取价信息字段组
            Map<String, String> entryfieldMap = new HashMap<>();// 表体字段组和取价信息字段组
            if(map.get("headfield") != null) {
                headfieldMap = (Map<String, String>)map.get("headfield");
            }
            if(map.get("entryfield") != null) {
                entryfieldMap = (Map<String, String>)map.get("entryfield");
            }
            QFilter qFilter = new QFilter("id", QCP.in, billIds);
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(billEntity, qFilter.toArray());
            DynamicObject[] objArr = dynamicObjectMap.values().toArray(new DynamicObject[] {});
            for (DynamicObject obj : objArr) {
                // Only the entry collection named "billentry" is read, so a bill whose entries
                // live under another key yields no parameters.
                DynamicObjectCollection billentry = obj.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : billentry) {
                    Map<String, Object> params = new HashMap<>();
                    // Header values go in first and entry values second, so when both mappings use
                    // the same parameter name the entry's value wins; "entityobject" is added last
                    // and overrides any mapped parameter of that name. Example: headfield
                    // {"org":"org"} and entryfield {"qty":"qty"} give an entry with quantity 5 the
                    // map {org: org pk, qty: 5, entityobject: billEntity}.
                    params.putAll(getPricingParam(obj, headfieldMap));
                    params.putAll(getPricingParam(entry, entryfieldMap));
                    params.put("entityobject", billEntity);
                    // Parameters are keyed by entry id, so the entries of every loaded bill go to
                    // the cost service in a single call.
                    allParams.put(entry.getLong("id"), params);// 分录ID ，表头、表体、取价信息
                }
            }
        } catch (IOException e) {
            log.error(e);
            throw new KDBizException(ISMErrorCode.calCostPriceFail(e.getMessage()));
        }
        Map<Object, Map<String, Object>> costPriceResult = new HashMap<>();
        try {
            log.info("组织间结算：调用核算成本价取价服务参数：" + allParams);
            costPriceResult = (Map<Object, Map<String, Object>>)DispatchServiceHelper.invokeBizService(
                "fi", "cal", "CalCostPriceService", "getPrice", new Object[] {allParams});
            log.info("组织间结算：调用核算成本价取价服务结果：" + costPriceResult);
        } catch (Exception e) {
            // Any failure of the remote call is logged with its stack trace and rethrown as
            // calCostPriceFail carrying only the exception message.
            log.error("组织间结算：调用核算成本价取价服务异常：" + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(ISMErrorCode.calCostPriceFail(e.getMessage()));
        }
        return costPriceResult;
    }

    /**
     * 构建取价参数
     */
    private Map<String, Object> getPricingParam(DynamicObject model, Map<String, String> billKeyMap) {
        if (CommonUtils.mapIsEmpty(billKeyMap)) {
            return new HashMap<>();
        }
        Map<String, Object> paramMap = new HashMap<>(billKeyMap.size());
        for (Entry<String, String> fieldEntry : billKeyMap.entrySet()) {
            String key = fieldEntry.getKey();
            Object value = model.get(fieldEntry.getValue());
            if (value instanceof DynamicObject) {
                value = DynamicObjectUtil
                    .getPkValue(DynamicObjectUtil.getMaterialMasterObject((DynamicObject)value));
            }
            paramMap.put(key, value);
        }
        return paramMap;
    }
}
