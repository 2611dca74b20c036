/*
 * JSON form of a deployment record with the same fields as DeviceDeployRecord. Jackson writes it
 * under short keys, and the status is held as a plain int.
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceDeployRecordJS {
    /**
     * Jackson ties each annotated field to the getter of the same implicit name, so each value is
     * written once under its short key, for example serialNumber as sn.
     */
    @JsonProperty("did")
    private final int deviceId;
    @JsonProperty("sn")
    private final String serialNumber;
    @JsonProperty("model")
    private final String model;
    @JsonProperty("osnm")
    private final String osName;
    @JsonProperty("osver")
    private final String osVersion;
    @JsonProperty("pfrid")
    private final int profileRevisionId;
    /**
     * The constructor takes a bare int, so turning a DeploymentStatus into this number is left to
     * whoever builds the object.
     */
    @JsonProperty("stat")
    private final int status;
    @JsonProperty("pgs")
    private final int progress;

    public DeviceDeployRecordJS(final int deviceId, final String serialNumber, final String model,
                                final String osName, final String osVersion, final int profileRevisionId,
                                final int status, final int progress) {
        this.deviceId = deviceId;
        this.serialNumber = serialNumber;
        this.model = model;
        this.osName = osName;
        this.osVersion = osVersion;
        this.profileRevisionId = profileRevisionId;
        this.status = status;
        this.progress = progress;
    }

    public String getSerialNumber() { return serialNumber; }

    public String getModel() { return model; }

    public String getOsName() { return osName; }

    public String getOsVersion() { return osVersion; }

    public int getProfileRevisionId() { return profileRevisionId; }

    public int getStatus() { return status; }

    public int getProgress() { return progress; }

    public int getDeviceId() { return deviceId; }
}
