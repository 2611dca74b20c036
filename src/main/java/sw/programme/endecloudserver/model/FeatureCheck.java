/*
 * Immutable record of one feature check for a device, identified by serial number and model, with
 * an integer feature, a millisecond timestamp and a checksum string.
 */
package sw.programme.endecloudserver.model;

public class FeatureCheck {

    private final String serialNumber;
    private final String model;
    private final int feature;
    /**
     * Held as a raw long millisecond count; nothing here converts it or validates it.
     */
    private final long timeMillis;
    private final String checksum;

    public FeatureCheck(String serialNumber, String model, int feature, long timeMillis, String checksum) {
        this.serialNumber = serialNumber;
        this.model = model;
        this.feature = feature;
        this.timeMillis = timeMillis;
        this.checksum = checksum;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModel() {
        return model;
    }

    public int getFeature() {
        return feature;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public String getChecksum() {
        return checksum;
    }

}
