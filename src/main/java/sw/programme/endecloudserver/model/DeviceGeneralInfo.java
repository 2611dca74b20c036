/*
 * Immutable pair of an integer data version and a device alias, both set in the constructor and
 * only read afterwards.
 */
package sw.programme.endecloudserver.model;

public class DeviceGeneralInfo {
    private final int dataVersion;
    private final String deviceAlias;

    public DeviceGeneralInfo(final int dataVersion, final String deviceAlias) {
        this.dataVersion = dataVersion;
        this.deviceAlias = deviceAlias;
    }

    public int getDataVersion() { return dataVersion; }

    public String getDeviceAlias() { return deviceAlias; }
}
