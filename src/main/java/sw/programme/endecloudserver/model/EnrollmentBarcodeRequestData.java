/*
 * Carries the same profile and Wi-Fi fields as EnrollmentBarcodeQueryData but without host and
 * port, and reads them from JSON keys spelled out in full rather than abbreviated. Jackson sets
 * every value once through the constructor, and none of them changes afterwards.
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class EnrollmentBarcodeRequestData {

    private final int profileId;
    /**
     * When this is false the three Wi-Fi strings are still kept exactly as given; nothing in this
     * class checks them or clears them.
     */
    private final boolean wifiProvisioningEnabled;
    private final String wifiSSID;
    private final String wifiSecurityType;
    private final String wifiPassword;

    @JsonCreator
    public EnrollmentBarcodeRequestData(@JsonProperty("profileId") int profileId
            , @JsonProperty("wifiProvisioningEnabled") boolean wifiProvisioningEnabled
            , @JsonProperty("wifiSSID") String wifiSSID
            , @JsonProperty("wifiSecurityType") String wifiSecurityType
            , @JsonProperty("wifiPassword") String wifiPassword) {
        this.profileId = profileId;
        this.wifiProvisioningEnabled = wifiProvisioningEnabled;
        this.wifiSSID = wifiSSID;
        this.wifiSecurityType = wifiSecurityType;
        this.wifiPassword = wifiPassword;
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
