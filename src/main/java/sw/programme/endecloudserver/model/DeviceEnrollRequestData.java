/*
 * Immutable payload that Jackson builds through the annotated constructor from short JSON keys. It
 * holds a code, serial number, model, OS name, version and custom build, agent version and
 * checksum.
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceEnrollRequestData {
    private final String code;
    private final String serialNumber;
    private final String model;
    private final String osName;
    private final String osVersion;
    private final String osCustomBuild;
    private final String agentVersion;
    private final String checksum;

    /**
     * Jackson matches each JSON key to the parameter carrying that name, so a key missing from the
     * input reaches the constructor as null and is stored as such. The model key here is mod,
     * while DeviceJS writes the same kind of value under model, so the two formats do not share
     * every key.
     */
    @JsonCreator
    public DeviceEnrollRequestData(@JsonProperty("cod") final String code,
                                   @JsonProperty("sn") final String serialNumber,
                                   @JsonProperty("mod") final String model,
                                   @JsonProperty("osnm") final String osName,
                                   @JsonProperty("osver") final String osVersion,
                                   @JsonProperty("oscb") final String osCustomBuild,
                                   @JsonProperty("agver") final String agentVersion,
                                   @JsonProperty("cksum") final String checksum) {
        this.code = code;
        this.serialNumber = serialNumber;
        this.model = model;
        this.osName = osName;
        this.osVersion = osVersion;
        this.osCustomBuild = osCustomBuild;
        this.agentVersion = agentVersion;
        this.checksum = checksum;
    }

    public String getCode() { return code; }

    public String getSerialNumber() { return serialNumber; }

    public String getModel() { return model; }

    public String getOsName() { return osName; }

    public String getOsVersion() { return osVersion; }

    public String getOsCustomBuild() { return osCustomBuild; }

    public String getAgentVersion() { return agentVersion; }

    public String getChecksum() { return checksum; }
}
