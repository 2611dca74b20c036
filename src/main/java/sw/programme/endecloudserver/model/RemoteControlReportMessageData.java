/*
 * Jackson-built message payload that holds a single long read from the JSON key "ts" and exposes
 * it through getTimeMillis.
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RemoteControlReportMessageData {
    private final long timeMillis;

    @JsonCreator
    public RemoteControlReportMessageData(
            @JsonProperty("ts") long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public long getTimeMillis() {
        return timeMillis;
    }
}
