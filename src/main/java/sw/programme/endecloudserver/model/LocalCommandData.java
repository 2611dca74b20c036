/*
 * Immutable record of one local command: a batch id, the command text, a millisecond timestamp and
 * a checksum string, all set once in the constructor.
 */
package sw.programme.endecloudserver.model;

public class LocalCommandData {

    private final String batchId;
    private final String command;
    private final long timeMillis;
    /**
     * Only stored here; this class never computes or compares a checksum.
     */
    private final String checksum;

    public LocalCommandData(String batchId, String command, long timeMillis, String checksum) {
        this.batchId = batchId;
        this.command = command;
        this.timeMillis = timeMillis;
        this.checksum = checksum;
    }

    public String getBatchId() {
        return batchId;
    }

    public String getCommand() {
        return command;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public String getChecksum() {
        return checksum;
    }

}
