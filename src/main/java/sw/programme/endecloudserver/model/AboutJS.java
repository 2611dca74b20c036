/*
 * Immutable server information payload, serialized to JSON under short property names set by the
 * Jackson annotations on its fields. All values are fixed at construction, and the getters only
 * read them.
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AboutJS {
    /**
     * The JsonProperty names, not the Java field names, are the JSON keys clients read, so
     * renaming one changes the output.
     */
    @JsonProperty("ver")
    private final String version;

    @JsonProperty("suuid")
    private final String serverUUID;

    @JsonProperty("mxds")
    private final int maxDevices;

    /**
     * Held as text as given; no date parsing or expiry check happens in this class.
     */
    @JsonProperty("exptm")
    private final String expiredTime;

    @JsonProperty("trial")
    private final boolean trial;

    @JsonProperty("expired")
    private final boolean expired;

    @JsonProperty("senv")
    private final boolean stagingEnvironment;

    @JsonProperty("caiurl")
    private final String caiWebsiteUrl;

    public AboutJS(String version, String serverUUID, int maxDevices, String expiredTime, boolean trial, boolean expired, boolean stagingEnvironment, String caiWebsiteUrl) {
        this.version = version;
        this.serverUUID = serverUUID;
        this.maxDevices = maxDevices;
        this.expiredTime = expiredTime;
        this.trial = trial;
        this.expired = expired;
        this.stagingEnvironment = stagingEnvironment;
        this.caiWebsiteUrl = caiWebsiteUrl;
    }

    public String getVersion() {
        return version;
    }

    public int getMaxDevices() {
        return maxDevices;
    }

    public String getServerUUID() { return serverUUID; }

    public String getExpiredTime() { return expiredTime; }

    public boolean isTrial() { return trial; }

    public boolean isExpired() { return expired; }

    public boolean isStagingEnvironment() { return stagingEnvironment; }

    public String getCaiWebsiteUrl() { return caiWebsiteUrl; }
}
