/*
 * Immutable JSON body for a user changing their own password, filled by Jackson through the
 * constructor. It holds the current password and the new one twice, as sent.
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Immutable request body bound by Jackson through the annotated constructor. A missing key gives
 * null.
 */
public class UserCredentialChangeRequestData {

    private final String currentPassword;
    private final String newPassword;
    private final String newPasswordConfirm;

    /**
     * No check is made here: any of the three values may be null or empty, and the two new values
     * may differ. The receiver must compare them.
     */
    @JsonCreator
    public UserCredentialChangeRequestData(@JsonProperty("currentPassword") String currentPassword
            , @JsonProperty("newPassword") String newPassword
            , @JsonProperty("newPasswordConfirm") String newPasswordConfirm) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
        this.newPasswordConfirm = newPasswordConfirm;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public String getNewPasswordConfirm() {
        return newPasswordConfirm;
    }

}
