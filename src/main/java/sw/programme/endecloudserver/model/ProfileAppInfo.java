/*
 * Immutable description of one app in a profile: the package id and name, an APK revision id, a
 * version string with its integer versionCode, a permissions-granted flag, and a file id, revision
 * id and name.
 */
package sw.programme.endecloudserver.model;

public class ProfileAppInfo {

    private final int packageId;
    private final String packageName;
    private final int apkRevisionId;
    /**
     * Two version forms are kept, a string and an integer code, and nothing here checks that they
     * agree.
     */
    private final String version;
    private final int versionCode;
    /**
     * ProfileAppInfoJS carries only packageId, apkRevisionId and this flag from this class.
     */
    private final boolean permissionsGranted;
    private final int fileId;
    private final int fileRevisionId;
    private final String fileName;

    public ProfileAppInfo(int packageId
            , String packageName
            , int apkRevisionId
            , String version
            , int versionCode
            , boolean permissionsGranted
            , int fileId
            , int fileRevisionId
            , String fileName) {
        this.packageId = packageId;
        this.packageName = packageName;
        this.apkRevisionId = apkRevisionId;
        this.version = version;
        this.versionCode = versionCode;
        this.permissionsGranted = permissionsGranted;
        this.fileId = fileId;
        this.fileRevisionId = fileRevisionId;
        this.fileName = fileName;
    }

    public int getPackageId() {
        return packageId;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getApkRevisionId() {
        return apkRevisionId;
    }

    public String getVersion() {
        return version;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isPermissionsGranted() {
        return permissionsGranted;
    }

    public int getFileId() {
        return fileId;
    }

    public int getFileRevisionId() {
        return fileRevisionId;
    }

    public String getFileName() {
        return fileName;
    }

}
