package sw.programme.endecloudserver.type;

/**
 * Local command supported by service
 *
 */
public enum LocalCommand {

    UNKNOWN,

    RESET_ADMIN_PASSWORD_TO_DEFAULT,

    SHUTDOWN_SERVICE;

    /**
     * Get local command with name
     *
     * @param name
     * @return {@link LocalCommand}, or UNKNOWN if not found
     */
    public static LocalCommand getByName(String name) {
        // The match is exact and case-sensitive on the constant name. Null or unmatched names give
        // UNKNOWN instead of throwing as valueOf(String) would.
        for (LocalCommand command : values()) {
            if (command.name().equals(name)) {
                return command;
            }
        }
        return UNKNOWN;
    }
}
