package sw.programme.endecloudserver.model;

/**
 * Mutable deletion result; code is 0 and the device stays null until set.
 */
public class DeviceDeletionResult {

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

    /**
     * Gives the code and the device id, or null for the id when no device is set.
     */
    @Override
    public String toString() {
        return "code: " + code + ", device id: " + (device == null ? null : device.getId());
    }
}
