// Stand-in of the host platform: an upgrade plug-in, called before each upgrade SQL script.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFile);
}
