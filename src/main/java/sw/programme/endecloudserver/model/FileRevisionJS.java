/*
 * Immutable row of a file's revision list. The version, description and update time are kept as
 * strings, exactly as given to the constructor.
 */
package sw.programme.endecloudserver.model;

/**
 * One uploaded revision of a file; version is the display string.
 */
public class FileRevisionJS {

    private final int id;
    private final String version;
    private final String fileDescription;
    /**
     * A plain String that is never parsed here, so any formatting happens where the object is
     * built.
     */
    private final String updateTime;

    public FileRevisionJS(int id, String version, String fileDescription, String updateTime) {
        this.id = id;
        this.version = version;
        this.fileDescription = fileDescription;
        this.updateTime = updateTime;
    }

    public int getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public String getUpdateTime() {
        return updateTime;
    }

}
