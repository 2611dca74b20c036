/*
 * Immutable holder for an enrollment barcode query read from JSON with abbreviated keys: a host
 * and port, a profile id, and Wi-Fi provisioning settings (an enable flag, SSID, security type and
 * password). Jackson fills it once through the annotated constructor, and callers then only read
 * it back through the getters.
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class EnrollmentBarcodeQueryData {

    private final String host;
    private final int port;
    private final int profileId;
    private final boolean wifiProvisioningEnabled;
    private final String wifiSSID;
    private final String wifiSecurityType;
    private final String wifiPassword;

    /**
     * Keys map as "host", "port", "pfid", "wfpvs", "wfssid", "wfsct" and "wfpsw"; with Jackson
     * defaults a missing "wfpvs" reads as false and a missing number as 0.
     */
    @JsonCreator
    public EnrollmentBarcodeQueryData(@JsonProperty("host") String host
            , @JsonProperty("port") int port
            , @JsonProperty("pfid") int profileId
            , @JsonProperty("wfpvs") boolean wifiProvisioningEnabled
            , @JsonProperty("wfssid") String wifiSSID
            , @JsonProperty("wfsct") String wifiSecurityType
            , @JsonProperty("wfpsw") String wifiPassword) {
        this.host = host;
        this.port = port;
        this.profileId = profileId;
        this.wifiProvisioningEnabled = wifiProvisioningEnabled;
        this.wifiSSID = wifiSSID;
        this.wifiSecurityType = wifiSecurityType;
        this.wifiPassword = wifiPassword;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getProfileId() {
        return profileId;
    }

    public boolean isWifiProvisioningEnabled() {
        return wifiProvisioningEnabled;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }

    public String getWifiSecurityType() {
        return wifiSecurityType;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

}
