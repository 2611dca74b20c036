/*
 * Mutable per-device deployment state with a fixed serial number and model. It tracks profile id,
 * profile revision, DeploymentStatus, progress, an update id, a time value and a last topic
 * publishing time. Every field except serial number, model and lastUpdateId starts at its Java
 * default, 0 or null, until its setter runs.
 */
package sw.programme.endecloudserver.model;

import sw.programme.endecloudserver.type.DeploymentStatus;

public class DeviceDeploymentTmp {
    private final String serialNumber;
    private final String model;
    private int profileId;
    private int profileRevisionId;
    private DeploymentStatus status;
    private int progress;
    /**
     * updateId and lastUpdateId have independent setters; nothing here copies one into the other.
     */
    private String updateId;
    private long timeMillis;
    /**
     * Separate from timeMillis; the two times are set independently and neither is derived from
     * the other.
     */
    private long lastTopicPublishingTimeMillis;
    private String lastUpdateId;

    public DeviceDeploymentTmp(final String serialNumber, final String model) {
        this.serialNumber = serialNumber;
        this.model = model;
        // lastUpdateId starts as an empty String, not null, so calling a String method on it
        // before any setLastUpdateId does not throw. updateId and status, by contrast, stay null
        // until set.
        lastUpdateId = "";
    }

    public String getSerialNumber() { return serialNumber; }

    public String getModel() { return model; }

    public int getProfileId() { return profileId; }

    public void setProfileId(final int profileId) { this.profileId = profileId; }

    public int getProfileRevisionId() { return profileRevisionId; }

    public void setProfileRevisionId(final int profileRevisionId) {
        this.profileRevisionId = profileRevisionId;
    }

    public DeploymentStatus getStatus() { return status; }

    public void setStatus(final DeploymentStatus status) { this.status = status; }

    public int getProgress() { return progress; }

    public void setProgress(final int progress) { this.progress = progress; }

    public String getUpdateId() { return updateId; }

    public void setUpdateId(final String updateId) { this.updateId = updateId; }

    public long getTimeMillis() { return timeMillis; }

    public void setTimeMillis(final long timeMillis) { this.timeMillis = timeMillis; }

    public long getLastTopicPublishingTimeMillis() { return lastTopicPublishingTimeMillis; }

    public void setLastTopicPublishingTimeMillis(final long lastTopicPublishingTimeMillis) {
        this.lastTopicPublishingTimeMillis = lastTopicPublishingTimeMillis;
    }

    public String getLastUpdateId() { return lastUpdateId; }

    public void setLastUpdateId(final String lastUpdateId) { this.lastUpdateId = lastUpdateId; }
}
