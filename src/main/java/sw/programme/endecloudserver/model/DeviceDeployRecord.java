/*
 * Immutable record of one device's deployment state: device id and identity, OS name and version,
 * the profile revision, a DeploymentStatus and an integer progress value.
 */
package sw.programme.endecloudserver.model;

import sw.programme.endecloudserver.type.DeploymentStatus;

public class DeviceDeployRecord {
    private final String serialNumber;
    private final String model;
    private final String osName;
    private final String osVersion;
    private final int profileRevisionId;
    private final DeploymentStatus status;
    private final int progress;
    private final int deviceId;

    /**
     * The device id comes first in the parameter list. DeviceDeployRecordJS takes the same values
     * in the same order, except that it takes status as an int instead of a DeploymentStatus.
     */
    public DeviceDeployRecord(final int deviceId, final String serialNumber, final String model, final String osName,
                              final String osVersion, final int profileRevisionId, final DeploymentStatus status,
                              final int progress) {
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

    public DeploymentStatus getStatus() { return status; }

    public int getProgress() { return progress; }

    public int getDeviceId() { return deviceId; }
}
