/*
 * Immutable record of an uploaded file: an int id, a name and a FileType, all fixed by the
 * constructor and read through getters.
 */
package sw.programme.endecloudserver.model;

import sw.programme.endecloudserver.type.FileType;

/**
 * Immutable uploaded file. Not to be confused with java.io.File.
 */
public class File {

    private final int id;
    private final String name;
    private final FileType type;

    public File(int id, String name, FileType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public FileType getType() {
        return type;
    }

}
