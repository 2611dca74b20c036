package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Immutable payload bound by Jackson through the annotated constructor. The JSON keys are the
 * short names "mod" and "sn", not the field names.
 */
public class ProfileStatusMessageData {

    private final String model;
    private final String serialNumber;

    @JsonCreator
    public ProfileStatusMessageData(@JsonProperty("mod") String model
            , @JsonProperty("sn") String serialNumber) {
        this.model = model;
        this.serialNumber = serialNumber;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

}
