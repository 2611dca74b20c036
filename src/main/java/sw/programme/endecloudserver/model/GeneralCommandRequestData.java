/*
 * Request body that carries only a list of device ids, read by Jackson from the JSON key
 * "deviceIds".
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GeneralCommandRequestData {

    /**
     * Protected, so subclasses can read the list directly.
     */
    protected final List<Integer> deviceIds;

    @JsonCreator
    public GeneralCommandRequestData(@JsonProperty("deviceIds") List<Integer> deviceIds) {
        this.deviceIds = deviceIds;
    }

    public List<Integer> getDeviceIds() {
        return deviceIds;
    }

}
