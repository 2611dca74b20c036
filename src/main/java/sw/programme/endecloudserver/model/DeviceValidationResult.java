package sw.programme.endecloudserver.model;

/**
 * Mutable validation result; code is 0 and the device stays null until set.
 */
public class DeviceValidationResult {

    private int code;
    private Device device;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }
}
