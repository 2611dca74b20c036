package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Immutable request body bound by Jackson through the annotated constructor. A missing key gives
 * null.
 */
public class AgilityAccountVerificationRequestData {

    private final String username;
    private final String password;

    @JsonCreator
    public AgilityAccountVerificationRequestData(@JsonProperty("username") String username
            , @JsonProperty("password") String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

}
