package sw.programme.endecloudserver.model;

/**
 * Immutable profile revision, identified by its id only.
 */
public class ProfileRevision {

    private final int id;

    public ProfileRevision(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

}
