package sw.programme.endecloudserver.type;

/**
 * App list type
 *
 */
public enum AppListType {

    /**
     * getId returns this fixed number rather than the ordinal, so reordering constants does not
     * change it.
     */
    BLACKLIST(1);

    private final int id;

    /**
     * Constructor
     *
     * @param id
     */
    private AppListType(int id) {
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
}
