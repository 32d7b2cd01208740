/*
 * Upgrade hook that asks the basedata ILicenseGrayService to parse a fixed gray-control config
 * file before each SQL script runs. It reports success unless that call throws.
 */
package kd.scmc.iscc.mservice.upgrade;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;

public class IsccLicenseGrayServiceUpgradePlugin implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFile){
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        //任意sql脚本执行前，解析灰度文件
        String filePath = "/grayConfig/licenseGrayControl_constellation_scm1.config";
        // The call ignores ver, iteration, dbKey and sqlFile, so the same file is parsed again
        // before every script.
        DispatchServiceHelper.invokeBOSService("basedata","ILicenseGrayService","parseLicenseGrayControlFile",new Object[]{filePath});
       return result;
    }
}
