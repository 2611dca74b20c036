/*
 * Immutable named setting: a value string, its checksum string and a long update time, all fixed
 * in the constructor.
 */
package sw.programme.endecloudserver.model;

public class ServerInfo {
    private final String name;
    private final String value;

    private final String checksum;
    private final long updateTimeMillis;

    public ServerInfo(String name, String value, String checksum, long updateTimeMillis) {
        this.name = name;
        this.value = value;
        this.checksum = checksum;
        this.updateTimeMillis = updateTimeMillis;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getChecksum() {
        return checksum;
    }

    public long getUpdateTimeMillis() {
        return updateTimeMillis;
    }
}
