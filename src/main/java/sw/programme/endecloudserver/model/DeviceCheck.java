/*
 * Immutable snapshot of a device's serial number, model, a millisecond time value and checksum. It
 * is set once in the constructor and only read afterwards, and it is also carried inside
 * DeviceSettingsData and DeviceCheckGettingResult.
 */
package sw.programme.endecloudserver.model;

public class DeviceCheck {
    private final String serialNumber;
    private final String model;
    private final long timeMillis;
    private final String checksum;

    public DeviceCheck(final String serialNumber, final String model, final long timeMillis,
                       final String checksum) {
        this.serialNumber = serialNumber;
        this.model = model;
        this.timeMillis = timeMillis;
        this.checksum = checksum;
    }

    public String getSerialNumber() { return serialNumber; }

    public String getModel() { return model; }

    public long getTimeMillis() { return timeMillis; }

    public String getChecksum() { return checksum; }
}
