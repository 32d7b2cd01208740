// Stand-in of the host platform: a compensable service; an idempotent one skips a key that already ran and is alive.
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.db.DB;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategyEnum;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {

    protected abstract DtxResponse doExecute(Object param, Object preResult) throws Exception;

    public DtxResponse execute(CommonParam param) throws Exception {
        IdempotentProperties props = this instanceof IdempotentService
            ? ((IdempotentService) this).getIdempotentProperties(param, null) : null;
        if (props == null || props.getConcurrentPolicy() != ConcurrentPolicyEnum.QUICK_RETURN
            || props.getStorageStrategy() != StorageStrategyEnum.DB) {
            return doExecute(param, null);
        }
        Object[] key = {props.getIdempotentKey(), System.currentTimeMillis()};
        if (DB.query(props.getDbRoute(), "SELECT 1 FROM t_kdtx_idempotent WHERE fkey = ? AND fexpire > ?", key,
            rs -> rs.next())) {
            return null;
        }
        DtxResponse response = doExecute(param, null);
        DB.execute(props.getDbRoute(), "MERGE INTO t_kdtx_idempotent KEY(fkey) VALUES (?, ?)",
            new Object[] {props.getIdempotentKey(), System.currentTimeMillis() + props.getAlivedTime()});
        return response;
    }
}
