/*
 * Immutable status report that Jackson builds through the annotated constructor from short JSON
 * keys. It carries device identity, OS name, version and custom build, agent version, battery and
 * Wi-Fi readings, a profile id and a checksum. The same short names appear as the field names of
 * DeviceTmp.
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceStatusMessageData {
    private final String serialNumber;
    private final String model;
    private final String osName;
    private final String osVersion;
    private final String osCustomBuild;
    private final String agentVersion;
    /**
     * Read from btcap, while DeviceJS writes battery capacity under btlv, so the two formats
     * differ for this value.
     */
    private final int batteryCapacity;
    private final int wifiSignal;
    private final int profileId;
    private final String checksum;

    /**
     * Missing String keys arrive as null. Under Jackson's default settings a missing int key
     * arrives as 0, so a report without pfid gives profile id 0 rather than an error.
     */
    @JsonCreator
    public DeviceStatusMessageData(@JsonProperty("sn") final String serialNumber,
                                   @JsonProperty("mod") final String model,
                                   @JsonProperty("osnm") final String osName,
                                   @JsonProperty("osver") final String osVersion,
                                   @JsonProperty("oscb") final String osCustomBuild,
                                   @JsonProperty("agver") final String agentVersion,
                                   @JsonProperty("btcap") final int batteryCapacity,
                                   @JsonProperty("wfsig") final int wifiSignal,
                                   @JsonProperty("pfid") final int profileId,
                                   @JsonProperty("cksum") final String checksum) {
        this.serialNumber = serialNumber;
        this.model = model;
        this.osName = osName;
        this.osVersion = osVersion;
        this.osCustomBuild = osCustomBuild;
        this.agentVersion = agentVersion;
        this.batteryCapacity = batteryCapacity;
        this.wifiSignal = wifiSignal;
        this.profileId = profileId;
        this.checksum = checksum;
    }

    public String getSerialNumber() { return serialNumber; }

    public String getModel() { return model; }

    public String getOsName() { return osName; }

    public String getOsVersion() { return osVersion; }

    public String getAgentVersion() { return agentVersion; }

    public int getBatteryCapacity() { return batteryCapacity; }

    public int getWifiSignal() { return wifiSignal; }

    public int getProfileId() { return profileId; }

    public String getOsCustomBuild() { return osCustomBuild; }

    public String getChecksum() { return checksum; }
}
