package sw.programme.endecloudserver.type;

/**
 * Profile status
 *
 */
public enum ProfileStatus {

    /**
     * -1 is reserved for the fallback returned by valueOf(int).
     */
    UNKNOWN(-1),
    NOT_CONFIGURED(0),
    CONFIGURED(1);

    private final int id;

    /**
     * Constructor
     *
     * @param id
     */
    ProfileStatus(int id) {
        this.id = id;
    }

    /**
     * Get profile status id
     *
     * @return profile status id
     */
    public int getId() {
        return id;
    }

    /**
     * Get ProfileStatus with id
     *
     * @param id
     * @return profile status, or UNKNOWN if not found
     */
    public static ProfileStatus valueOf(int id) {
        // Ids other than -1, 0 or 1 return UNKNOWN, never null.
        for (ProfileStatus status : values()) {
            if (status.id == id) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
