/*
 * Immutable device description holding a serial number, a model, a device string and a linked
 * flag, all fixed at construction.
 */
package sw.programme.endecloudserver.model;

public class AgilityDevice {
    private final String serialNumber;
    private final String model;
    /**
     * Stored exactly as passed; no parsing or formatting happens here.
     */
    private final String deviceString;
    private final boolean linked;

    public AgilityDevice(String serialNumber, String model, String deviceString, boolean linked) {
        this.serialNumber = serialNumber;
        this.model = model;
        this.deviceString = deviceString;
        this.linked = linked;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModel() {
        return model;
    }

    public String getDeviceString() {
        return deviceString;
    }

    public boolean isLinked() { return linked; }
}
