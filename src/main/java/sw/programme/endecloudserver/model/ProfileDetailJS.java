/*
 * Fully immutable profile view that takes every value, including the app lists and agility
 * settings, in one constructor call. It exposes them through getters only. Compared with
 * ProfileDetail it drops the latest revision id and the file name, and its lists use the JS
 * element types.
 */
package sw.programme.endecloudserver.model;

import java.util.List;

public class ProfileDetailJS {
    private final int id;
    private final String name;
    private final int status;
    private final String latestVersion;
    private final int adcFileId;
    private final int adcFileRevisionId;

    private final int deviceCount;

    private final String updateTime;
    /**
     * All three are final, but the lists keep the references passed in, so later changes the
     * caller makes to those lists show through the getters.
     */
    private final List<ProfileAppInfoJS> apps;
    private final List<ProfileAppListInfoJS> blAppLsts;
    private final ProfileSettingsAgility agilitySettings;

    /**
     * Nothing is checked here; null lists or settings are stored as given.
     */
    public ProfileDetailJS(int id, String name, int status, String latestVersion, int adcFileId, int adcFileRevisionId,
                           int deviceCount, String updateTime, List<ProfileAppInfoJS> apps,
                           List<ProfileAppListInfoJS> blAppLsts, ProfileSettingsAgility agilitySettings) {
        this.id = id;
        this.name = name;
        this.status = status;
        this.latestVersion = latestVersion;
        this.adcFileId = adcFileId;
        this.adcFileRevisionId = adcFileRevisionId;
        this.deviceCount = deviceCount;
        this.updateTime = updateTime;
        this.apps = apps;
        this.blAppLsts = blAppLsts;
        this.agilitySettings = agilitySettings;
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

    public int getAdcFileId() {
        return adcFileId;
    }

    public int getAdcFileRevisionId() {
        return adcFileRevisionId;
    }

    public int getDeviceCount() {
        return deviceCount;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public List<ProfileAppInfoJS> getApps() {
        return apps;
    }

    public List<ProfileAppListInfoJS> getBlAppLsts() {
        return blAppLsts;
    }

    public ProfileSettingsAgility getAgilitySettings() {
        return agilitySettings;
    }
}
