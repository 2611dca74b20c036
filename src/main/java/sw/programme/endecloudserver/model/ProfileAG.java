/*
 * Immutable snapshot of one profile: its id, name, latest version and revision id, the adcFile id,
 * revision id and name, a file server port, a ProfileSettingsAgility object, a list of
 * ProfileAppInfo entries and a list of package name strings. Every value is set once in the
 * constructor and read back through getters without any transformation.
 */
package sw.programme.endecloudserver.model;

import java.util.List;

public class ProfileAG {

    private final int id;
    private final String name;
    private final String latestVersion;
    private final int latestRevisionId;
    /**
     * These three adc fields follow the same id, revision id and name pattern as the fileId,
     * fileRevisionId and fileName fields of ProfileAppInfo.
     */
    private final int adcFileId;
    private final int adcFileRevisionId;
    private final String adcFileName;
    private final int fileServerPort;
    private final ProfileSettingsAgility agilitySettings;
    /**
     * Both lists are stored by reference, so later changes to the lists passed in show through
     * getApps and getBlacklistPkgs.
     */
    private final List<ProfileAppInfo> apps;
    private final List<String> blacklistPkgs;

    public ProfileAG(int id
            , String name
            , String latestVersion
            , int latestRevisionId
            , int adcFileId
            , int adcFileRevisionId
            , String adcFileName
            , int fileServerPort
            , ProfileSettingsAgility agilitySettings
            , List<ProfileAppInfo> apps
            , List<String> blacklistPkgs) {
        this.id = id;
        this.name = name;
        this.latestVersion = latestVersion;
        this.latestRevisionId = latestRevisionId;
        this.adcFileId = adcFileId;
        this.adcFileRevisionId = adcFileRevisionId;
        this.adcFileName = adcFileName;
        this.fileServerPort = fileServerPort;
        this.agilitySettings = agilitySettings;
        this.apps = apps;
        this.blacklistPkgs = blacklistPkgs;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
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

    public int getFileServerPort() {
        return fileServerPort;
    }

    public ProfileSettingsAgility getAgilitySettings() {
        return agilitySettings;
    }

    public List<ProfileAppInfo> getApps() {
        return apps;
    }

    public List<String> getBlacklistPkgs() {
        return blacklistPkgs;
    }

}
