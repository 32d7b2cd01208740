// Stand-in of the host platform: where idempotency keys are kept.
package kd.bos.kdtx.common.idemponent.properties;

public enum StorageStrategyEnum {
    DB
}
