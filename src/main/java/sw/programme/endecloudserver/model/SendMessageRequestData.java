/*
 * Jackson-built request carrying a message text plus the target device ids, which are handed to
 * the GeneralCommandRequestData constructor.
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class SendMessageRequestData extends GeneralCommandRequestData {
    private final String message;

    @JsonCreator
    public SendMessageRequestData(@JsonProperty("message") String message,
                                  @JsonProperty("deviceIds") List<Integer> deviceIds) {
        super(deviceIds);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the deviceIds field inherited from GeneralCommandRequestData, the same list passed
     * to super.
     */
    @Override
    public List<Integer> getDeviceIds() {
        return deviceIds;
    }
}
