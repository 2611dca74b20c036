/*
 * Jackson-built status payload read from the short JSON keys "sn", "mod" and "rcst" into a serial
 * number, a model string and an int status. All three are final once the constructor runs.
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RemoteControlStatusMessageData {
    private final String serialNumber;
    private final String model;
    private final int remoteControlStatus;

    /**
     * Jackson maps each annotated key to a parameter. Under default settings, a missing "rcst"
     * gives 0, while missing "sn" or "mod" give null.
     */
    @JsonCreator
    public RemoteControlStatusMessageData(
            @JsonProperty("sn") String serialNumber,
            @JsonProperty("mod") String model,
            @JsonProperty("rcst") int remoteControlStatus) {
        this.serialNumber = serialNumber;
        this.model = model;
        this.remoteControlStatus = remoteControlStatus;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModel() {
        return model;
    }

    public int getRemoteControlStatus() {
        return remoteControlStatus;
    }
}
