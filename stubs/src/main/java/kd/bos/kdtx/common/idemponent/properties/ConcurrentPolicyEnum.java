// Stand-in of the host platform: what a call does when its idempotency key already ran.
package kd.bos.kdtx.common.idemponent.properties;

public enum ConcurrentPolicyEnum {
    QUICK_RETURN
}
