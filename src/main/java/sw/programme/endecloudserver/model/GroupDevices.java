package sw.programme.endecloudserver.model;

/**
 * Immutable link of one device to one group.
 */
public class GroupDevices {

    private final int groupId;
    private final int deviceId;

    public GroupDevices(int groupId, int deviceId) {
        this.groupId = groupId;
        this.deviceId = deviceId;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getDeviceId() {
        return deviceId;
    }

}
