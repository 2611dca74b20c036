/*
 * Immutable flat profile record with the same scalar fields as ProfileDetailJS, but without app
 * lists or agility settings. It is built once through the constructor and read through getters.
 */
package sw.programme.endecloudserver.model;

public class ProfileJS {
    private final int id;
    private final String name;
    private final int status;
    private final String latestVersion;
    private final int adcFileId;
    private final int adcFileRevisionId;

    private final int deviceCount;

    private final String updateTime;

    /**
     * Argument order differs from the getter order below, so pass values by position with care.
     */
    public ProfileJS(int id, String name, int status, String latestVersion, int adcFileId, int adcFileRevisionId, int deviceCount, String updateTime) {
        this.id = id;
        this.name = name;
        this.status = status;
        this.latestVersion = latestVersion;
        this.adcFileId = adcFileId;
        this.adcFileRevisionId = adcFileRevisionId;
        this.deviceCount = deviceCount;
        this.updateTime = updateTime;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public int getAdcFileId() {
        return adcFileId;
    }

    public int getAdcFileRevisionId() {
        return adcFileRevisionId;
    }

    public int getDeviceCount() {
        return deviceCount;
    }
}
