/*
 * Serves an OpenAPI post endpoint that returns a currency id for each organization id, chosen by
 * business type. The customer and supplier pricing types read the settlement currency of the
 * customer or supplier whose internal business unit is that organization. The two settle pricing
 * types read each organization's base currency. getCurrency routes the type to getSettleCurrency
 * or getBaseCurrency, and an unmatched type leaves the data unset. Exceptions are logged and
 * returned as a failed result with code 999 and the exception message.
 */
package kd.scmc.iscc.mservice.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.iscc.ism.business.helper.CurrencyHelper;

/**
 * 按业务类型获取组织的结算币别或本位币
 */
@ApiController(desc = "供应链OpenApi接口", value = "iscc")
public class SettleOrgGetCurrencyService implements Serializable {

    private static final long serialVersionUID = -949511776738086539L;

    private static final Log log = LogFactory.getLog(SettleOrgGetCurrencyService.class);
    //本位币
    private static final String BASECURRENCYID = "baseCurrencyID";
    //客户
    public static final String TYPE_CUSTOMER = "customer";
    //供应商
    public static final String TYPE_SUPPLIER = "supplier";
    //内部业务单元
    public static final String INTERNAL_COMPANY = "internal_company";
    //结算币别
    public static final String SETTLEMENTCYID = "settlementcyid";

    @ApiPostMapping("getCurrency")
    public CustomApiResult<Map<Long, Long>> getCurrency(@ApiParam("业务类型") String type, @ApiParam("组织信息") List<Long> orgIds) {
        CustomApiResult<Map<Long, Long>> result = new CustomApiResult<>();
        log.info("getCurrency接口入参：type :" + type + "，orgIds：" + orgIds);
        try {
            // Example: "InCustomerCurrencyPricing" with orgIds [1, 2] reads the customers linked
            // to orgs 1 and 2. "SettleDemCurrencyPricing" and "SettleSupCurrencyPricing" both fall
            // through to the same base-currency lookup.
            switch (type) {
                case "InCustomerCurrencyPricing":
                    //获取结算币别
                    result.setData(getSettleCurrency(TYPE_CUSTOMER, orgIds));
                    break;
                case "InSupplierCurrencyPricing":
                    //获取结算币别
                    result.setData(getSettleCurrency(TYPE_SUPPLIER, orgIds));
                    break;
                case "SettleDemCurrencyPricing":
                case "SettleSupCurrencyPricing":
                    //获取本位币
                    result.setData(getBaseCurrency(orgIds));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            result.setErrorCode("999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
            log.info("getCurrency获取币别失败：", e);
        }
        return result;
    }

    /**
     * @Description: 根据类型和内部业务单元维度取结算币别
     * @param type
     * @param orgIds
     * @return
     */
    private Map<Long, Long> getSettleCurrency(String type, List<Long> orgIds) {
        // The map is keyed by the internal company's primary key, and each value is a settlement
        // currency id. A type other than customer or supplier returns it empty.
        Map<Long, Long> result = new HashMap<>(orgIds.size());
        if (TYPE_CUSTOMER.equals(type)) {
            QFilter customerFilter = new QFilter(INTERNAL_COMPANY, "in", orgIds);
            // Only enabled records with status C are loaded, and they are read through the cache
            // rather than queried directly.
            customerFilter.and("enable", "=", Boolean.TRUE).and("status", "=", "C");
            Map<Object, DynamicObject> customers = BusinessDataServiceHelper.loadFromCache("bd_customer", customerFilter.toArray());
            for (DynamicObject customer : customers.values()) {
                DynamicObject internalCompany = customer.getDynamicObject(INTERNAL_COMPANY);
                // Records without a settlement currency are skipped, so their organizations are
                // missing from the map.
                if(customer.get(SETTLEMENTCYID) != null) {
                    // When several records point to the same internal company, the one iterated
                    // last overwrites the earlier ones.
                    result.put((Long)internalCompany.getPkValue(), (Long)customer.getDynamicObject(SETTLEMENTCYID).getPkValue());
                }
            }
        } else if (TYPE_SUPPLIER.equals(type)){
            QFilter supplierFilter = new QFilter(INTERNAL_COMPANY, "in", orgIds);
            supplierFilter.and("enable", "=", Boolean.TRUE).and("status", "=", "C");
            Map<Object, DynamicObject> suppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier", supplierFilter.toArray());
            for (DynamicObject supplier : suppliers.values()) {
                DynamicObject internalCompany = supplier.getDynamicObject(INTERNAL_COMPANY);
                if(supplier.get(SETTLEMENTCYID) != null) {
                    result.put((Long)internalCompany.getPkValue(), (Long)supplier.getDynamicObject(SETTLEMENTCYID).getPkValue());
                }
            }
        }

        return result;
    }

    private Map<Long, Long> getBaseCurrency(List<Long> orgIds) {
        Map<Long, Long> result = new HashMap<>(orgIds.size());
        // Runs one helper lookup per organization. Whatever the returned table holds under
        // baseCurrencyID is stored for that organization, and null is stored when the key is
        // absent.
        for (Long orgId : orgIds) {
            Map<String, Long> currencyAndExRateTable = CurrencyHelper.getCurrencyAndExRateTable(orgId);
            result.put(orgId, currencyAndExRateTable.get(BASECURRENCYID));
        }
        return result;
    }
}
