// Stand-in of the host platform: the answer of an EC service.
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
