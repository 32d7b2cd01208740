// Stand-in of the host platform: the licence gray service; as a licence service's stand-in it always refuses.
package kd.bos.servicehelper.dispatch;

import kd.bos.exception.KDBizException;

public class LicenseGrayService {
    public void parseLicenseGrayControlFile(String filePath) {
        throw new KDBizException("许可灰度控制文件[" + filePath + "]被拒绝：许可服务不可用。");
    }
}
