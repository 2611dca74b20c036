/*
 * Immutable inbound message that Jackson builds through the annotated constructor, mapping short
 * JSON keys onto fields. It carries the device's serial number and model, a data request (id,
 * method, data type, data and time), an environment code, a timestamp and a checksum. Nothing in
 * this class checks the checksum or parses the times.
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AgilityMessageData {
    private final String serialNumber;
    private final String model;
    private final String dataRequestId;
    private final int dataRequestMethod;
    private final String dataRequestDataType;
    private final String dataRequestData;
    private final String dataRequestTime;
    private final int environment;
    private final String time;
    private final String checksum;

    @JsonCreator
    public AgilityMessageData(@JsonProperty("sn") String serialNumber,
                              @JsonProperty("mod") String model,
                              @JsonProperty("dtrqid") String dataRequestId,
                              @JsonProperty("dtrqmt") int dataRequestMethod,
                              @JsonProperty("dtrqdttp") String dataRequestDataType,
                              @JsonProperty("dtrqdt") String dataRequestData,
                              @JsonProperty("dtrqts") String dataRequestTime,
                              @JsonProperty("env") int environment,
                              @JsonProperty("ts") String time,
                              @JsonProperty("chsum") String checksum) {
        this.serialNumber = serialNumber;
        this.model = model;
        this.dataRequestId = dataRequestId;
        this.dataRequestMethod = dataRequestMethod;
        this.dataRequestDataType = dataRequestDataType;
        this.dataRequestData = dataRequestData;
        this.dataRequestTime = dataRequestTime;
        this.environment = environment;
        this.time = time;
        this.checksum = checksum;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModel() {
        return model;
    }

    public String getDataRequestId() { return dataRequestId; }

    public int getDataRequestMethod() {
        return dataRequestMethod;
    }

    public String getDataRequestDataType() {
        return dataRequestDataType;
    }

    public String getDataRequestData() {
        return dataRequestData;
    }

    public String getDataRequestTime() { return dataRequestTime; }

    public int getEnvironment() {
        return environment;
    }

    public String getTime() {
        return time;
    }

    public String getChecksum() {
        return checksum;
    }
}
