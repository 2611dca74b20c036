package sw.programme.endecloudserver.model;

/**
 * Mutable holder for a result code and a Profile. Until set, code is 0 and profile is null.
 */
public class ProfileUpdateResult {

    private int code;
    private Profile profile;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }
}
