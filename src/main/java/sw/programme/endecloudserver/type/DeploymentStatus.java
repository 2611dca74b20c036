package sw.programme.endecloudserver.type;

/**
 * Profile deploy status
 *
 */
public enum DeploymentStatus {

    /**
     * UNKNOWN uses -1 so it cannot collide with any real status id, which are 0 to 5.
     */
    UNKNOWN(-1),

    PENDING(0),

    PREPARING(1),

    DOWNLOADING(2),

    DEPLOYING(3),

    SUCCESS(4),

    FAIL(5);

    private final int id;

    /**
     * Constructor
     *
     * @param id
     */
    DeploymentStatus(int id) {
        this.id = id;
    }

    /**
     * Get id
     *
     * @return
     */
    public int getId() {
        return id;
    }

    /**
     * Get DeploymentStatus with id
     *
     * @param id
     * @return deployment status, or UNKNOWN if not found
     */
    public static DeploymentStatus valueOf(int id) {
        // Linear scan over values(); an id with no match, e.g. 6, returns UNKNOWN rather than null
        // or an exception.
        for (DeploymentStatus status : values()) {
            if (status.id == id) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
