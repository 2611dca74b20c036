package sw.programme.endecloudserver.type;

public enum RemoteControlStatus {

    /**
     * -1 marks an id that did not match, not a real state.
     */
    UNKNOWN(-1),
    DISABLED(0),
    ENABLED(1);

    private final int id;

    /**
     * Constructor
     *
     * @param id
     */
    RemoteControlStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Get RemoteControlStatus with id
     *
     * @param id
     * @return UNKNOWN if not found
     */
    public static RemoteControlStatus valueOf(int id) {
        // An unmatched id, e.g. 2, returns UNKNOWN rather than null.
        for (RemoteControlStatus status : values()) {
            if (status.id == id) {
                return status;
            }
        }
        return UNKNOWN;
    }

}
