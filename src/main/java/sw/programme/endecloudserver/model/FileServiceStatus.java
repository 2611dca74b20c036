/*
 * Immutable status report holding one integer, which Jackson serializes under the short key "wl".
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FileServiceStatus {

    @JsonProperty("wl")
    private final int waterLevel;

    public FileServiceStatus(int waterLevel) {
        this.waterLevel = waterLevel;
    }

    public int getWaterLevel() {
        return waterLevel;
    }

}
