/*
 * Immutable pair of a message text and the DeviceCheck it goes with, both fixed at construction.
 */
package sw.programme.endecloudserver.model;

public class SendMessageData {
    private final String message;
    private final DeviceCheck deviceCheck;

    public SendMessageData(String message, DeviceCheck deviceCheck) {
        this.message = message;
        this.deviceCheck = deviceCheck;
    }

    public String getMessage() {
        return message;
    }

    public DeviceCheck getDeviceCheck() {
        return deviceCheck;
    }
}
