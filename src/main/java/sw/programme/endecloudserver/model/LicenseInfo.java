/*
 * Immutable license summary: the server's UUID string, the maximum number of devices allowed, an
 * expiry Date and a trial flag.
 */
package sw.programme.endecloudserver.model;

import java.util.Date;

public class LicenseInfo {

    private final String serverUUID;
    private final int maxDeviceAllowed;
    private final Date expiredTime;
    private final boolean trial;

    public LicenseInfo(String serverUUID
            , int maxDeviceAllowed
            , Date expiredTime
            , boolean trial) {
        this.serverUUID = serverUUID;
        this.maxDeviceAllowed = maxDeviceAllowed;
        this.expiredTime = expiredTime;
        this.trial = trial;
    }

    public int getMaxDeviceAllowed() {
        return maxDeviceAllowed;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    /**
     * Returns the stored Date itself; Date is mutable, so a caller that changes it also changes
     * this object's value.
     */
    public Date getExpiredTime() {
        return expiredTime;
    }

    public boolean isTrial() {
        return trial;
    }

}
