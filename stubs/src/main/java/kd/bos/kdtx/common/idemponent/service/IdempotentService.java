// Stand-in of the host platform: an EC service that runs once per idempotency key.
package kd.bos.kdtx.common.idemponent.service;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public interface IdempotentService {
    IdempotentProperties getIdempotentProperties(Object param, Object lastReturn);
}
