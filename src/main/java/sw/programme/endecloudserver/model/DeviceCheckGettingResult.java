/*
 * Mutable pairing of an integer code with a DeviceCheck; until the setters run, code is 0 and
 * deviceCheck is null.
 */
package sw.programme.endecloudserver.model;

public class DeviceCheckGettingResult {
    private int code;
    private DeviceCheck deviceCheck;

    public int getCode() { return code; }

    public void setCode(final int code) { this.code = code; }

    public DeviceCheck getDeviceCheck() { return deviceCheck; }

    public void setDeviceCheck(final DeviceCheck deviceCheck) {
        this.deviceCheck = deviceCheck;
    }
}
