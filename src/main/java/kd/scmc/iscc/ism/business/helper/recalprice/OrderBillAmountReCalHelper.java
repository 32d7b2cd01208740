/*
 * Prepares an order bill for recalculation by filling currency and exchange-rate table from its
 * org and looking up a missing exchange rate. It then runs TaxAlgorithmForBotp on the bill. It
 * also exposes the org base-currency and rate-table lookups that CurrencyHelper uses, plus the
 * rate search itself.
 */
package kd.scmc.iscc.ism.business.helper.recalprice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.iscc.ism.business.helper.algorithm.TaxAlgorithmForBotp;

public class OrderBillAmountReCalHelper {

    /** 补全币别、汇率表、汇率后按含税规则重算金额 */
    public static void orderBillAmountReCal(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("org");
        // Without an org, no defaults are filled and the recalculation runs on the bill as it is.
        if (org != null) {
            if (bill.getDynamicObject("currency") == null) {
                // The currency is filled only when empty, so a value already on the bill is never
                // overwritten.
                bill.set("currency", org.getDynamicObject("basecurrency"));
            }
            if (bill.getDynamicObject("exratetable") == null) {
                bill.set("exratetable", org.getDynamicObject("exratetable"));
            }
            DynamicObject currency = bill.getDynamicObject("currency");
            DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
            DynamicObject exRateTable = bill.getDynamicObject("exratetable");
            Date date = bill.getDate("exratedate");
            // A rate is looked up only when exchangerate is zero and all four inputs are present;
            // a nonzero rate on the bill is kept.
            if (bill.getBigDecimal("exchangerate").signum() == 0 && currency != null && settleCurrency != null
                && exRateTable != null && date != null) {
                // The rate converts from the settlement currency to the bill's currency, matching
                // the multiplication by exchangerate in TaxAlgorithmForBotp.
                bill.set("exchangerate", getExChangeRate((Long) settleCurrency.getPkValue(),
                    (Long) currency.getPkValue(), (Long) exRateTable.getPkValue(), date));
            }
        }
        new TaxAlgorithmForBotp(bill).reCalFields();
    }

    /** 组织的本位币 */
    public static DynamicObject getCurrency(Long orgId) {
        return getOrgField(orgId, "basecurrency");
    }

    /** 组织的汇率表 */
    public static DynamicObject getExRateTable(Long orgId) {
        return getOrgField(orgId, "exratetable");
    }

    private static DynamicObject getOrgField(Long orgId, String field) {
        // Only the requested field is loaded, from cache; an org id with no match gives null.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", field,
            new QFilter("id", QCP.equals, orgId).toArray());
        return org == null ? null : org.getDynamicObject(field);
    }

    /** 汇率表中日期当天有效的最新汇率，同一币别为1 */
    public static BigDecimal getExChangeRate(Long fromCurrencyId, Long toCurrencyId, Long exRateTableId, Date date) {
        // Compares Long values, so the same currency returns 1 with no query.
        if (fromCurrencyId.equals(toCurrencyId)) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("exratetable", QCP.equals, exRateTableId).and("orgcur", QCP.equals, fromCurrencyId)
            .and("cur", QCP.equals, toCurrencyId).and("effectdate", QCP.less_equals, date);
        // Among the rows of that table and currency pair that took effect on or before the date,
        // the one with the latest effectdate wins. For example, with rows effective on days 10 and
        // 20 and a date of day 15, the day 10 row is used; with no matching row the result is
        // null.
        return Arrays.stream(BusinessDataServiceHelper.load("bd_exrate", "excval,effectdate", filter.toArray()))
            .max(Comparator.comparing(rate -> rate.getDate("effectdate")))
            .map(rate -> rate.getBigDecimal("excval")).orElse(null);
    }
}
