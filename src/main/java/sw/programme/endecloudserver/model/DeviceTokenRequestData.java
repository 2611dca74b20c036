/*
 * Immutable holder for a device's request body, built by Jackson from the short JSON keys "mod",
 * "sn", "pfid" and "cksum" through the annotated constructor; the getters return the values
 * unchanged.
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceTokenRequestData {

    private final String model;
    private final String serialNumber;
    private final int profileId;
    private final String checksum;

    /**
     * Jackson passes each key's value here; with Jackson's default settings a missing "pfid"
     * arrives as 0 and a missing string key as null.
     */
    @JsonCreator
    public DeviceTokenRequestData(@JsonProperty("mod") String model
            , @JsonProperty("sn") String serialNumber
            , @JsonProperty("pfid") int profileId
            , @JsonProperty("cksum") String checksum) {
        this.model = model;
        this.serialNumber = serialNumber;
        this.profileId = profileId;
        this.checksum = checksum;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getChecksum() {
        return checksum;
    }

    public int getProfileId() {
        return profileId;
    }

}
