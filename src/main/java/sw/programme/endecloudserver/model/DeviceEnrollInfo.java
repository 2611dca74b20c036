/*
 * Immutable bundle of a profile id, profile name and integer data version, all fixed in the
 * constructor and exposed only through getters.
 */
package sw.programme.endecloudserver.model;

public class DeviceEnrollInfo {
    private final int profileId;
    private final String profileName;
    private final int dataVersion;

    public DeviceEnrollInfo(final int profileId, final String profileName, final int dataVersion) {
        this.profileId = profileId;
        this.profileName = profileName;
        this.dataVersion = dataVersion;
    }

    public int getProfileId() { return profileId; }

    public String getProfileName() { return profileName; }

    public int getDataVersion() { return dataVersion; }
}
