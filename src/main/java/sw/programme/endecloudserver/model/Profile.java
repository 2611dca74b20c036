package sw.programme.endecloudserver.model;

import sw.programme.endecloudserver.type.ProfileStatus;

/**
 * Immutable profile. Unlike ProfileJS and ProfileDetail, status is a ProfileStatus, and code is the
 * enrollment code.
 */
public class Profile {

    private final int id;
    private final String name;
    private final ProfileStatus status;
    private final String code;

    public Profile(int id, String name, ProfileStatus status, String code) {
        this.id = id;
        this.name = name;
        this.status = status;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ProfileStatus getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

}
