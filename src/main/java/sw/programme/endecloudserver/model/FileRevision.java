package sw.programme.endecloudserver.model;

/**
 * Immutable revision of a file, linked to it by fileId.
 */
public class FileRevision {

    private final int id;
    private final int fileId;

    public FileRevision(int id, int fileId) {
        this.id = id;
        this.fileId = fileId;
    }

    public int getId() {
        return id;
    }

    public int getFileId() {
        return fileId;
    }

}
