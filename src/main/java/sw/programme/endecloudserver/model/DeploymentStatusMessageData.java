/*
 * Immutable deployment status report that Jackson builds through the annotated constructor. It
 * holds the device's serial number and model, the profile id and revision id, an int status, a
 * progress value and an update id.
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DeploymentStatusMessageData {
    private final String serialNumber;
    private final String model;
    private final int profileId;
    private final int profileRevisionId;
    /**
     * A raw int as received; no mapping to DeploymentStatus happens here.
     */
    private final int status;
    private final int progress;
    private final String updateId;

    @JsonCreator
    public DeploymentStatusMessageData(@JsonProperty("sn") String serialNumber,
                                       @JsonProperty("mod") String model,
                                       @JsonProperty("pfid") int profileId,
                                       @JsonProperty("Pfrid") int profileRevisionId,
                                       @JsonProperty("stat") int status,
                                       @JsonProperty("pgs") int progress,
                                       @JsonProperty("upid") String updateId) {
        this.serialNumber = serialNumber;
        this.model = model;
        this.profileId = profileId;
        this.profileRevisionId = profileRevisionId;
        this.status = status;
        this.progress = progress;
        this.updateId = updateId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModel() {
        return model;
    }

    public int getProfileId() {
        return profileId;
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

    public String getUpdateId() {
        return updateId;
    }
}
