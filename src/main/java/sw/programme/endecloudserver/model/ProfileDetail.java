/*
 * Immutable profile summary whose attached agility settings, app list and app-list collection are
 * filled in after construction through setters. The ten scalar values are fixed by the constructor
 * and read back by getters. The three attached parts stay null until their setters are called, so
 * readers must allow for null. Unlike ProfileDetailJS, it also carries the latest revision id and
 * the file name, and its lists hold ProfileAppInfo and ProfileAppListInfo rather than the JS
 * element types.
 */
package sw.programme.endecloudserver.model;

import java.util.List;

public class ProfileDetail {
    private final int id;
    private final String name;
    private final int status;
    private final String latestVersion;
    private final int latestRevisionId;
    private final int adcFileId;
    private final int adcFileRevisionId;
    private final String adcFileName;
    private final int deviceCount;

    private final String updateTime;
    /**
     * Not final and not set by the constructor, so it is null until setAgilitySettings is called.
     */
    private ProfileSettingsAgility agilitySettings;

    /**
     * Both lists are stored by reference through their setters and are null until set; the getters
     * hand back the same list objects.
     */
    private List<ProfileAppInfo> apps;
    private List<ProfileAppListInfo> blAppLsts;

    /**
     * Takes only the scalar fields; the settings and both lists must be attached afterwards.
     */
    public ProfileDetail(int id, String name, int status, String latestVersion, int latestRevisionId, int adcFileId, int adcFileRevisionId, String adcFileName, int deviceCount, String updateTime) {
        this.id = id;
        this.name = name;
        this.status = status;
        this.latestVersion = latestVersion;
        this.latestRevisionId = latestRevisionId;
        this.adcFileId = adcFileId;
        this.adcFileRevisionId = adcFileRevisionId;
        this.adcFileName = adcFileName;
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

    public int getLatestRevisionId() {
        return latestRevisionId;
    }

    public int getAdcFileId() {
        return adcFileId;
    }

    public int getAdcFileRevisionId() {
        return adcFileRevisionId;
    }

    public String getAdcFileName() {
        return adcFileName;
    }

    public int getDeviceCount() {
        return deviceCount;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public ProfileSettingsAgility getAgilitySettings() {
        return agilitySettings;
    }

    public void setAgilitySettings(ProfileSettingsAgility agilitySettings) {
        this.agilitySettings = agilitySettings;
    }

    public List<ProfileAppInfo> getApps() {
        return apps;
    }

    public void setApps(List<ProfileAppInfo> apps) {
        this.apps = apps;
    }

    public List<ProfileAppListInfo> getBlAppLsts() {
        return blAppLsts;
    }

    public void setBlAppLsts(List<ProfileAppListInfo> blAppLsts) {
        this.blAppLsts = blAppLsts;
    }
}
