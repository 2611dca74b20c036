/*
 * Slimmer deployment record with the profile revision id, progress and a status held as a plain
 * int rather than DeploymentStatus; it carries no record id or device id.
 */
package sw.programme.endecloudserver.model;

public class DeployRecordAG {
    private final int profileRevisionId;
    private final int status;
    private final int progress;

    public DeployRecordAG(int profileRevisionId, int status, int progress) {
        this.profileRevisionId = profileRevisionId;
        this.status = status;
        this.progress = progress;
    }

    public int getProfileRevisionId() {
        return profileRevisionId;
    }

    public int getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
