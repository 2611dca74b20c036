/*
 * Immutable request body for configuring a group, read by Jackson from "groupId", "groupName" and
 * an array under "deviceIds".
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class GroupConfigurationRequestData {

    private final int groupId;
    private final String groupName;
    private final int[] deviceIds;

    @JsonCreator
    public GroupConfigurationRequestData(@JsonProperty("groupId") int groupId
            , @JsonProperty("groupName") String groupName
            , @JsonProperty("deviceIds") int[] deviceIds) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.deviceIds = deviceIds;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Returns the stored array itself rather than a copy, so a caller's writes change this
     * object's contents.
     */
    public int[] getDeviceIds() {
        return deviceIds;
    }

}
