/*
 * Message payload that Jackson builds from JSON. The key "act" fills the action string and the key
 * "did" fills the device id.
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RemoteControlActionMessageData {
    private final String action;
    private final int deviceId;

    /**
     * Jackson calls this constructor with the short JSON keys. Under default settings, a missing
     * "did" leaves the primitive int at 0.
     */
    @JsonCreator
    public RemoteControlActionMessageData(
            @JsonProperty("act") String action,
            @JsonProperty("did") int deviceId) {
        this.action = action;
        this.deviceId = deviceId;
    }

    public String getAction() {
        return action;
    }

    public int getDeviceId() {
        return deviceId;
    }
}
