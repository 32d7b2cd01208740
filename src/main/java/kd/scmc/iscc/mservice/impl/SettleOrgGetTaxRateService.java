/*
 * Serves an OpenAPI endpoint that maps organisation ids to tax-rate ids, taken from the internal
 * customer or internal supplier records linked to those organisations. getTaxRate translates the
 * business type into a customer or supplier lookup. getSettleTaxRate then loads the records that
 * are enabled, have status "C" and have an internal_company in the given ids, and reads each
 * record's taxrate reference.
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

@ApiController(value = "iscc", desc = "供应链OpenApi接口")
public class SettleOrgGetTaxRateService implements Serializable {

    private static final long serialVersionUID = -949511776738086539L;
    private static final Log log = LogFactory.getLog(SettleOrgGetTaxRateService.class);
    private static final String TYPE_CUSTOMER = "customer";
    private static final String TYPE_SUPPLIER = "supplier";
    private static final String INTERNAL_COMPANY = "internal_company";
    private static final String TAXRATE = "taxrate";

    @ApiPostMapping("getTaxRate")
    public CustomApiResult<Map<Long, Long>> getTaxRate(@ApiParam("业务类型") String type, @ApiParam("组织信息") List<Long> orgIds) {
        CustomApiResult<Map<Long, Long>> result = new CustomApiResult<>();
        log.info("getTaxRate接口入参：type :" + type + "，orgIds：" + orgIds);
        try {
            switch (type) {
                case "InCustomerTaxRatePricing":
                    result.setData(getSettleTaxRate(TYPE_CUSTOMER, orgIds));
                    break;
                case "InSupplierTaxRatePricing":
                    result.setData(getSettleTaxRate(TYPE_SUPPLIER, orgIds));
                    break;
            }
        } catch (Exception e) {
            result.setErrorCode("999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    private Map<Long, Long> getSettleTaxRate(String type, List<Long> orgIds) {
        // The result maps internal company id to tax-rate id. Organisations with no matching
        // record, or whose record has no tax rate, are absent from it. When several records point
        // at the same organisation, the one iterated last overwrites the earlier ones.
        Map<Long, Long> result = new HashMap<>(orgIds.size());
        if (TYPE_CUSTOMER.equals(type)) {
            QFilter customerFilter = new QFilter(INTERNAL_COMPANY, QCP.in, orgIds);
            customerFilter.and("enable", QCP.equals, true).and("status", QCP.equals, "C");
            Map<Object, DynamicObject> customers = BusinessDataServiceHelper.loadFromCache("bd_customer", customerFilter.toArray());
            for (DynamicObject customer : customers.values()) {
                DynamicObject internalCompany = customer.getDynamicObject(INTERNAL_COMPANY);
                // Records without a tax rate are skipped, so getPkValue below is only called on a
                // present taxrate reference.
                if (customer.get(TAXRATE) == null) {
                    continue;
                }
                result.put((Long) internalCompany.getPkValue(), (Long) customer.getDynamicObject(TAXRATE).getPkValue());
            }
        } else if(TYPE_SUPPLIER.equals(type)) {
            QFilter supplierFilter = new QFilter(INTERNAL_COMPANY, QCP.in, orgIds);
            supplierFilter.and("enable", QCP.equals, true).and("status", QCP.equals, "C");
            Map<Object, DynamicObject> suppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier", supplierFilter.toArray());
            for (DynamicObject supplier : suppliers.values()) {
                DynamicObject internalCompany = supplier.getDynamicObject(INTERNAL_COMPANY);
                if (supplier.get(TAXRATE) == null) {
                    continue;
                }
                result.put((Long) internalCompany.getPkValue(), (Long) supplier.getDynamicObject(TAXRATE).getPkValue());
            }
        }
        return result;
    }
}
