/*
 * Builds idempotency settings for EC service calls so that repeated calls with the same class name
 * and the same serialized parameter share one key. The key is stored in the database on the scm
 * route, and a concurrent duplicate returns quickly instead of running.
 */
package kd.scmc.iscc.business;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategyEnum;

/**
 * EC 服务的幂等属性：键为类名加整个调用参数
 */
public class DefaultEcServiceIdempotentProperties {

    public static IdempotentProperties generate(String className, Object param) {
        // A change to any serialized field of param changes the key, while two calls whose JSON is
        // identical map to the same key.
        String keyStr = className + "#" + SerializationUtils.toJsonString(param);

        IdempotentProperties idemProp = new IdempotentProperties();
        idemProp.setIdempotentKey(encode(keyStr));
        // 72 × 3600 × 1000 = 259200000 milliseconds.
        idemProp.setAlivedTime(259200000L); // 幂等键存活时长 72 hours
        idemProp.setDbRoute(new DBRoute("scm"));
        idemProp.setStorageStrategy(StorageStrategyEnum.DB);
        idemProp.setConcurrentPolicy(ConcurrentPolicyEnum.QUICK_RETURN);
        return idemProp;
    }

    private static String encode(String message) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] computation = digest.digest(message.getBytes(StandardCharsets.UTF_8));
            // A SHA-256 digest is 32 bytes, so the URL-safe Base64 key is always 44 characters,
            // including one padding character.
            return Base64.getUrlEncoder().encodeToString(computation);
        } catch (NoSuchAlgorithmException e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }
}
