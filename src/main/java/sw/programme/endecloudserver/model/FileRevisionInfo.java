/*
 * Immutable description of one file revision joined with its parent file: the revision's id and
 * version string, plus the file's id, its FileType and its name.
 */
package sw.programme.endecloudserver.model;

import sw.programme.endecloudserver.type.FileType;

public class FileRevisionInfo {

    private final int fileRevisionId;
    private final String fileRevisionVersion;
    private final int fileId;
    /**
     * Typed as the FileType enum, whereas FileJS keeps the type as a plain string.
     */
    private final FileType fileType;
    private final String fileName;

    public FileRevisionInfo(int fileRevisionId
            , String fileRevisionVersion
            , int fileId
            , FileType fileType
            , String fileName) {
        this.fileRevisionId = fileRevisionId;
        this.fileRevisionVersion = fileRevisionVersion;
        this.fileId = fileId;
        this.fileType = fileType;
        this.fileName = fileName;
    }

    public int getFileRevisionId() {
        return fileRevisionId;
    }

    public String getFileRevisionVersion() {
        return fileRevisionVersion;
    }

    public int getFileId() {
        return fileId;
    }

    public FileType getFileType() {
        return fileType;
    }

    public String getFileName() {
        return fileName;
    }

}
