/*
 * Immutable view of one file: its id, name, type string, latest version, latest revision id and
 * description, an update time as text, and a list of FileRevisionJS entries.
 */
package sw.programme.endecloudserver.model;

import java.util.List;

public class FileJS {

    private final int id;
    private final String name;
    private final String type;
    private final String latestVersion;
    private final int latestRevisionId;
    private final String latestDescription;
    /**
     * Kept as a preformatted string, so no date parsing or formatting happens in this class.
     */
    private final String updateTime;
    /**
     * Stored and returned as the same List reference passed in, so any change made to that list
     * elsewhere shows through getRevisions.
     */
    private final List<FileRevisionJS> revisions;

    public FileJS(int id, String name, String type, String latestVersion, int latestRevisionId
            , String latestDescription, String updateTime, List<FileRevisionJS> revisions) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.latestVersion = latestVersion;
        this.latestRevisionId = latestRevisionId;
        this.latestDescription = latestDescription;
        this.updateTime = updateTime;
        this.revisions = revisions;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public List<FileRevisionJS> getRevisions() {
        return revisions;
    }

    public int getLatestRevisionId() {
        return latestRevisionId;
    }

    public String getLatestDescription() {
        return latestDescription;
    }

}
