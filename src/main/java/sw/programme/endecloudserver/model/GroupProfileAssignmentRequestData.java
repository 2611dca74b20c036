/*
 * Immutable request body naming one profile id and an array of group ids, read by Jackson from
 * "profileId" and "groupIds".
 */
package sw.programme.endecloudserver.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class GroupProfileAssignmentRequestData {

    private final int profileId;
    private final int[] groupIds;

    @JsonCreator
    public GroupProfileAssignmentRequestData(@JsonProperty("profileId") int profileId
            , @JsonProperty("groupIds") int[] groupIds) {
        this.profileId = profileId;
        this.groupIds = groupIds;
    }

    public int getProfileId() {
        return profileId;
    }

    /**
     * Returns the same array Jackson built, not a copy.
     */
    public int[] getGroupIds() {
        return groupIds;
    }

}
