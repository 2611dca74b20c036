package sw.programme.endecloudserver.model;

/**
 * Mutable enrollment result; code and profileId are 0 and profileName is null until set.
 */
public class DeviceEnrollmentResult {

    private int code;
    private int profileId;
    private String profileName;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }
}
