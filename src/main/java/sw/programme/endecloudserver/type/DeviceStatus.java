package sw.programme.endecloudserver.type;

/**
 * Device status
 *
 */
public enum DeviceStatus {

    /**
     * -1 is the fallback and is kept outside the real range of 0 to 3.
     */
    UNKNOWN(-1),
    DISCONNECTED(0),
    CONNECTED(1),
    ENROLLED(2),
    UNENROLLED(3);

    private final int id;

    /**
     * Constructor
     *
     * @param id
     */
    DeviceStatus(int id) {
        this.id = id;
    }

    /**
     * Get status id
     *
     * @return
     */
    public int getId() {
        return id;
    }

    /**
     * Get DeviceStatus with id
     *
     * @param id
     * @return status, or UNKNOWN if not found
     */
    public static DeviceStatus valueOf(int id) {
        // Any id outside -1 to 3 falls through to UNKNOWN, so callers never receive null.
        for (DeviceStatus status : values()) {
            if (status.id == id) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
