/*
 * Immutable summary of one group: its id, its name, how many devices it holds, and its update time
 * as preformatted text.
 */
package sw.programme.endecloudserver.model;

public class GroupJS {

    private final int id;
    private final String name;
    /**
     * Holds only a count; the device ids themselves are not carried here.
     */
    private final int deviceCount;
    private final String updateTime;

    public GroupJS(int id, String name, int deviceCount, String updateTime) {
        this.id = id;
        this.name = name;
        this.deviceCount = deviceCount;
        this.updateTime = updateTime;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDeviceCount() {
        return deviceCount;
    }

    public String getUpdateTime() {
        return updateTime;
    }

}
