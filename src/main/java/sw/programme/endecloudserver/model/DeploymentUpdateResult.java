/*
 * Mutable result of a deployment update: an int code, zero until set, and the DeviceDeployRecord,
 * null until set.
 */
package sw.programme.endecloudserver.model;

public class DeploymentUpdateResult {
    private int code;
    private DeviceDeployRecord deviceDeployRecord;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public DeviceDeployRecord getDeviceDeployRecord() {
        return deviceDeployRecord;
    }

    public void setDeviceDeployRecord(DeviceDeployRecord deviceDeployRecord) {
        this.deviceDeployRecord = deviceDeployRecord;
    }
}
