/*
 * Reduced, JSON-bound form of ProfileAppInfo holding just the package id, APK revision id and
 * permissions flag, which Jackson writes under "pkgId", "revId" and "pmsgtd".
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ProfileAppInfoJS {

    @JsonProperty("pkgId")
    private final int packageId;

    @JsonProperty("revId")
    private final int apkRevisionId;

    /**
     * The getter isPermissionsGranted shares this field's implicit name, so Jackson emits only the
     * renamed key.
     */
    @JsonProperty("pmsgtd")
    private final boolean permissionsGranted;

    public ProfileAppInfoJS(int packageId
            , int apkRevisionId
            , boolean permissionsGranted) {
        this.packageId = packageId;
        this.apkRevisionId = apkRevisionId;
        this.permissionsGranted = permissionsGranted;
    }

    public int getPackageId() {
        return packageId;
    }

    public int getApkRevisionId() {
        return apkRevisionId;
    }

    public boolean isPermissionsGranted() {
        return permissionsGranted;
    }

}
