/*
 * Writes settlement prices sent over OpenAPI onto existing bills, then recalculates and resaves
 * them. syncPrice uses SettleBillMapCfg to translate each incoming key into the bill's own field
 * name. It loads only the mapped fields of the listed bills, sets header, currency, exchange-rate
 * date and entry values, and saves. The bills are then reloaded in full, and reCalAmount marks
 * them virtual and recomputes amounts with a form-specific helper; setDefaultBill first fills
 * currency and exchange rate for three inventory forms. The outcome of the final save operation
 * decides the API result.
 */
package kd.scmc.iscc.mservice.impl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.iscc.ism.business.helper.algorithm.SimpleAlgorithmForBotp;
import kd.scmc.iscc.ism.business.helper.algorithm.TaxAlgorithmForBotp;
import kd.scmc.iscc.ism.business.helper.recalprice.OrderBillAmountReCalHelper;
import kd.scmc.iscc.ism.business.helper.recalprice.arap.ApBillAmountReCalHelper;
import kd.scmc.iscc.ism.business.helper.recalprice.arap.ArBillAmountReCalHelper;
import kd.scmc.iscc.ism.common.utils.CommonUtils;
import kd.scmc.iscc.ism.common.utils.OperationUtil;
import kd.scmc.iscc.ism.model.mapcfg.SettleBillMapCfg;
import kd.scmc.iscc.ism.model.mapcfg.fieldinfo.BillFieldInfo;

@ApiController(value = "iscc", desc = "单据结算价格同步接口")
public class SettlePriceSyncService implements Serializable {

    private static final long serialVersionUID = -949511776738086539L;
    private static final Log log = LogFactory.getLog(SettlePriceSyncService.class);
    private static final String ERR_CODE_SYS_EX = "999";

    @ApiPostMapping("syncPrice")
    @SuppressWarnings("unchecked")
    public CustomApiResult<String> syncPrice(@ApiParam("单据标识") String formId, @ApiParam("单据信息") List<Map<String
        , Object>> paramsList) {
        log.info("单据结算价格同步接口traceid：" + RequestContext.get().getTraceId());
        Map<String, DynamicObject> currencyMap = new HashMap<>();
        String billentryKey = "billentry";
        // The result starts as a failure with code 999 and an empty message, so an empty bill
        // list, an exception or an unsuccessful save operation all return failure; only a
        // successful save operation replaces it.
        CustomApiResult<String> result = CustomApiResult.fail(ERR_CODE_SYS_EX, "");
        try {
            Set<Object> ids = new HashSet<>(16);
            // The select list always holds the bill id and entry ids; the source key of every
            // mapped field is then appended, e.g. source keys a and b give "id ,billentry.id ,a ,b
            // ".
            StringBuilder sb = new StringBuilder("id ,billentry.id ");

            // 查出映射字段
            SettleBillMapCfg mapCfg = SettleBillMapCfg.buildAll();
            Map<String, BillFieldInfo> map = mapCfg.getBillFieldInfoMap(formId);
            String billEntryField = billentryKey;
            if (CommonUtils.mapIsNotEmpty(map)) {
                // When a mapping exists, the entry collection name comes from the mapping of
                // "billentry"; otherwise "billentry" itself is used.
                billEntryField = map.get(billentryKey).getBillFieldKey();
                for (BillFieldInfo fieldInfo : map.values()) {
                    String selectField = fieldInfo.getSrcBillFieldKey();
                    sb.append(',').append(selectField).append(' ');
                }
            }

            String selKeys = sb.toString();
            for (Map<String, Object> params : paramsList) {
                Object id = params.get("id");
                if(id != null) {
                    ids.add(id);
                }
            }

            // 查出单据数据
            DynamicObject[] bills = BusinessDataServiceHelper.load(formId, selKeys
                , new QFilter("id", QCP.in, ids).toArray());
            if (bills == null || bills.length == 0) {
                log.info("未查询到数据：" + ids);
                return result;
            }

            // 赋值
            Map<Long, DynamicObject> billsMap = new HashMap<>(bills.length);
            // Entries of all bills share one index by entry id, so an entry map in the params is
            // matched by its id alone, whichever bill it was listed under.
            Map<Long, DynamicObject> billEntrysMap = new HashMap<>(bills.length);
            for (DynamicObject bill : bills) {
                billsMap.put(bill.getLong("id"), bill);
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection(billEntryField);
                for (DynamicObject entry : entrys) {
                    billEntrysMap.put(entry.getLong("id"), entry);
                }
            }
            for (Map<String, Object> params : paramsList) {
                // Params whose id matches no loaded bill are skipped entirely.
                DynamicObject bill = billsMap.get(params.get("id"));
                if (bill == null) continue;
                for (Entry<String, Object> param : params.entrySet()) {
                    String key = param.getKey();
                    if ("id".equals(key)) {
                        continue;
                    }
                    if ("settlecy".equals(key)) {
                        String currencyNum = (String) param.getValue();
                        if (StringUtils.isNotBlank(currencyNum)) {
                            DynamicObject currency = currencyMap.get(currencyNum);
                            // Each currency number is looked up once and cached for the rest of
                            // this request; a number with no bd_currency match caches null, is
                            // looked up again next time, and sets the field to null. A blank
                            // number leaves the field unchanged.
                            if (currency == null) {
                                currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id",
                                    new QFilter("number", QCP.equals, currencyNum).toArray());
                                currencyMap.put(currencyNum, currency);
                            }
                            bill.set(map.get(key).getBillFieldKey(), currency);
                        }
                        continue;
                    }
                    if ("exratedate".equals(key)) {
                        // The value is cast to long, so it has to arrive as a Long; it is stored
                        // as a Date built from those milliseconds.
                        bill.set(map.get(key).getBillFieldKey(), new Date((long)param.getValue()));
                        continue;
                    }
                    if (!billentryKey.equals(key)) {
                        bill.set(map.get(key).getBillFieldKey(), param.getValue());
                        continue;
                    }
                    List<Map<String, Object>> entryParams = (List<Map<String, Object>>)param.getValue();
                    for (Map<String, Object> entryParam : entryParams) {
                        Object eId = entryParam.get("id");
                        DynamicObject billEntry = billEntrysMap.get(eId);
                        for (Entry<String, Object> eParam : entryParam.entrySet()) {
                            String eKey = eParam.getKey();
                            if("id".equals(eKey)){
                               continue;
                            }
                            // Entry keys go through the same field mapping as header keys; the
                            // entry "id" itself is never written.
                            billEntry.set(map.get(eParam.getKey()).getBillFieldKey(), eParam.getValue());
                        }
                    }
                }
            }

            // 单据保存
            SaveServiceHelper.save(bills);
            // The first save persists the synced values from the partial load. Reloading the full
            // objects by id lets the recalculation and the save operation see every field, not
            // just the selected ones.
            bills = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(formId));
            // 重新计算价税合计
            reCalAmount(formId, bills);
            OperateOption option = OperationUtil.getBackCallsNoMutexOption();
            // The save runs as the "save" operation with OperationUtil.getBackCallsNoMutexOption,
            // and only its success turns the result into success.
            OperationResult operate = SaveServiceHelper.saveOperate("save", formId, bills, option);

            // 保存成功才返回成功结果
            if (operate.isSuccess()) {
               result = CustomApiResult.success("");
            }
        } catch (Exception e) {
            result.setMessage(e.getMessage());
            log.error(e);
        }
        return result;
    }

    /**
     * type is the formId. Each bill is marked isvirtualbill before its amounts are recalculated;
     * forms not listed in the switch only receive that flag. im_purinbill, im_saloutbill and
     * im_mdc_omcmplinbill get currency defaults and TaxAlgorithmForBotp. im_transinbill and
     * im_transoutbill use SimpleAlgorithmForBotp against "settlescurrency". The order, ap and ar
     * forms delegate to their own helpers.
     */
    private void reCalAmount(String type, DynamicObject[] bills) {
        for (DynamicObject data : bills) {
            // 标记为虚拟单据
            data.set("isvirtualbill", true);
            switch (type) {
                case "im_purinbill":
                case "im_saloutbill":
                case "im_mdc_omcmplinbill":
                    // 补全币别、汇率后重算金额
                    setDefaultBill(data);
                    TaxAlgorithmForBotp algo = new TaxAlgorithmForBotp(data);
                    algo.reCalFields();
                    break;
                case "im_transinbill":
                case "im_transoutbill":
                    // 按结算币别重算金额
                    SimpleAlgorithmForBotp transAlgo = new SimpleAlgorithmForBotp(data, "settlescurrency");
                    transAlgo.reCalFields();
                    break;
                case "sm_salorder":
                case "pm_purorderbill":
                    // 销售订单、采购订单
                    OrderBillAmountReCalHelper.orderBillAmountReCal(data);
                    break;
                case "ap_finapbill":
                    // 应付单重算金额
                    ApBillAmountReCalHelper.apBillAmountReCal(data);
                    break;
                case "ar_finarbill":
                    // 应收单重算金额
                    ArBillAmountReCalHelper.arBillAmountReCal(data);
                    break;
            }
        }
    }

    /**
     * 设置币别，汇率
     */
    private void setDefaultBill(DynamicObject bill) {
        BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        DynamicObject exRateTable = bill.getDynamicObject("exratetable");
        DynamicObject org = bill.getDynamicObject("org");
        if (org != null) {
            Long orgId = (Long) org.getPkValue();
            if (currency == null) {
                currency = OrderBillAmountReCalHelper.getCurrency(orgId);
                log.info("---------------------- orderBillAmountReCal : currency is null:" + (currency == null)
                    + "--- orgId : " + orgId);
                bill.set("currency", currency);
            }
            if (exRateTable == null) {
                exRateTable = OrderBillAmountReCalHelper.getExRateTable(orgId);
                bill.set("exratetable", exRateTable);
            }
            if (exChangeRate == null || exChangeRate.compareTo(BigDecimal.ZERO) == 0) {
                Date bizTime = bill.getDate("exratedate");
                if (currency != null && settleCurrency != null && exRateTable != null && bizTime != null) {
                    Long curId = (Long) currency.getPkValue();
                    Long settleCurId = (Long) settleCurrency.getPkValue();
                    Long exRateTableId = (Long) exRateTable.getPkValue();
                    exChangeRate = OrderBillAmountReCalHelper
                        .getExChangeRate(settleCurId, curId, exRateTableId, bizTime);
                    bill.set("exchangerate", exChangeRate);
                }
            }
        }
    }
}
