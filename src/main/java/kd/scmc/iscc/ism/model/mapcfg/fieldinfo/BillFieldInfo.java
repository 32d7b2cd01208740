/*
 * Wraps one field path and derives the bare key from it: "billentry.price" gives "price", while a
 * path without a dot is returned whole because lastIndexOf returns -1 and -1 + 1 = 0.
 */
package kd.scmc.iscc.ism.model.mapcfg.fieldinfo;

/** 单据字段：可查询的路径（如 billentry.price）和单据或分录上的标识（如 price） */
public class BillFieldInfo {

    private final String srcBillFieldKey;

    public BillFieldInfo(String srcBillFieldKey) {
        this.srcBillFieldKey = srcBillFieldKey;
    }

    public String getBillFieldKey() {
        return srcBillFieldKey.substring(srcBillFieldKey.lastIndexOf('.') + 1);
    }

    public String getSrcBillFieldKey() {
        return srcBillFieldKey;
    }
}
