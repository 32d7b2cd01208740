/*
 * Walks the JSON list of bill ids held under "ids" and calls assign on a BillRelUpdateHelper for
 * each one, using the shared entity number and operation key; it always returns null.
 */
package kd.scmc.iscc.mservice.impl;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.scmc.iscc.business.billrelupdate.BillRelUpdateHelper;

public class BillRelUpdateOpService extends BaseECService {
    @Override
    protected DtxResponse doExecute(Object param, Object preResult) throws Exception {
        CommonParam commonParam = (CommonParam)param;

        String entityNumber = commonParam.getString("entityNumber");
        List<Long> billIds = SerializationUtils.fromJsonStringToList(commonParam.getString("ids"), Long.class);
        String operationKey = commonParam.getString("operationKey");

        for (Long billId : billIds) {
            // A new helper is created for each bill, so no instance state carries over from one
            // bill to the next.
            BillRelUpdateHelper billRelUpdateHelper = new BillRelUpdateHelper();
            billRelUpdateHelper.assign(entityNumber, billId, operationKey);
        }

        return null;
    }
}
