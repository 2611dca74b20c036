/*
 * Immutable pairing of a device alias with a DeviceCheck snapshot; the DeviceCheck reference is
 * stored as given and returned by its getter.
 */
package sw.programme.endecloudserver.model;

public class DeviceSettingsData {
    private final String deviceAlias;
    private final DeviceCheck deviceCheck;

    public DeviceSettingsData(final String deviceAlias, final DeviceCheck deviceCheck) {
        this.deviceAlias = deviceAlias;
        this.deviceCheck = deviceCheck;
    }

    public String getDeviceAlias() { return deviceAlias; }

    public DeviceCheck getDeviceCheck() { return deviceCheck; }
}
