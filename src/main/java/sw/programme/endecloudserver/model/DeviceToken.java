/*
 * Token response that Jackson writes as access_token and token_type from its public final fields,
 * with the type always fixed to Bearer.
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceToken {
    @JsonProperty("access_token")
    public final String accessToken;
    @JsonProperty("token_type")
    public final String tokenType;

    public DeviceToken(final String accessToken) {
        this.accessToken = accessToken;
        tokenType = "Bearer";
    }
}
