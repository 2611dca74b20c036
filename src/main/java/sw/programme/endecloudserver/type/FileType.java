package sw.programme.endecloudserver.type;

/**
 * File type
 *
 */
public enum FileType {

    /**
     * -1 is the fallback returned by valueOf(int).
     */
    UNKNOWN(-1),
    ADC(1),
    APK(2);

    private final int id;

    /**
     * Constructor
     *
     * @param id
     */
    FileType(int id) {
        this.id = id;
    }

    /**
     * Get file type id
     *
     * @return file type id
     */
    public int getId() {
        return id;
    }

    /**
     * Get FileType with id
     *
     * @param id
     * @return file type, or UNKNOWN if not found
     */
    public static FileType valueOf(int id) {
        for (FileType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
