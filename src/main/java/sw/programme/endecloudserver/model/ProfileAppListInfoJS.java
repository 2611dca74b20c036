/*
 * Carries the same id, type, name and update time as ProfileAppListInfo but without the package
 * names, and Jackson serializes them under "id", "type", "name" and "updateTime".
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class ProfileAppListInfoJS {

    /**
     * Each getter shares its field's implicit name, so Jackson merges the pair and writes only the
     * annotated key.
     */
    @JsonProperty("id")
    private final int appListId;

    @JsonProperty("type")
    private final int appListType;

    @JsonProperty("name")
    private final String appListName;

    @JsonProperty("updateTime")
    private final String updateTime;

    public ProfileAppListInfoJS(int appListId, int appListType, String appListName, String updateTime) {
        this.appListId = appListId;
        this.appListType = appListType;
        this.appListName = appListName;
        this.updateTime = updateTime;
    }

    public int getAppListId() {
        return appListId;
    }

    public int getAppListType() {
        return appListType;
    }

    public String getAppListName() {
        return appListName;
    }

    public String getUpdateTime() {
        return updateTime;
    }

}
