/*
 * Immutable deployment record linking a device id to a profile revision id, with its own record
 * id, a DeploymentStatus value and an integer progress.
 */
package sw.programme.endecloudserver.model;

import sw.programme.endecloudserver.type.DeploymentStatus;

public class DeployRecord {
    private final int id;
    private final int deviceId;
    private final int profileRevisionId;
    private final DeploymentStatus status;
    /**
     * Stored as given; this class enforces no range on it.
     */
    private final int progress;

    public DeployRecord(int id, int deviceId, int profileRevisionId, DeploymentStatus status, int progress) {
        this.id = id;
        this.deviceId = deviceId;
        this.profileRevisionId = profileRevisionId;
        this.status = status;
        this.progress = progress;
    }

    public int getId() {
        return id;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getProfileRevisionId() {
        return profileRevisionId;
    }

    public DeploymentStatus getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
