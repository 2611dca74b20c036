/*
 * Immutable JSON body for creating or changing a console user, filled by Jackson through the
 * constructor. It holds the values exactly as sent.
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Immutable request body bound by Jackson through the annotated constructor. An absent "userId"
 * or "role" binds as 0.
 */
public class UserConfigurationRequestData {

    private final int userId;
    private final String username;
    private final String password;
    /**
     * Kept apart from password so the receiver can compare the two. This class does not check that
     * they match, that the role is known, or that the strings are non-empty.
     */
    private final String confirmPassword;
    private final int role;

    /**
     * userId and role are primitives, so a JSON null or a missing key cannot be told apart from an
     * explicit 0.
     */
    @JsonCreator
    public UserConfigurationRequestData(@JsonProperty("userId") int userId
            , @JsonProperty("username") String username
            , @JsonProperty("password") String password
            , @JsonProperty("confirmPassword") String confirmPassword
            , @JsonProperty("role") int role) {
        this.userId = userId;
        this.username = username;
        this.password = password;
        this.confirmPassword = confirmPassword;
        this.role = role;
    }

    public int getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getConfirmPassword() {
        return confirmPassword;
    }

    public int getRole() {
        return role;
    }

}
