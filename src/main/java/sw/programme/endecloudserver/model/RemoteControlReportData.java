/*
 * Immutable pair of a long time value and a DeviceCheck, both set once in the constructor.
 */
package sw.programme.endecloudserver.model;

public class RemoteControlReportData {
    private final long time;
    private final DeviceCheck deviceCheck;

    public RemoteControlReportData(long time, DeviceCheck deviceCheck) {
        this.time = time;
        this.deviceCheck = deviceCheck;
    }

    public long getTime() {
        return time;
    }

    public DeviceCheck getDeviceCheck() {
        return deviceCheck;
    }
}
