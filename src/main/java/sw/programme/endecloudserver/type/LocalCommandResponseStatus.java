package sw.programme.endecloudserver.type;

/**
 * Response status for local command
 *
 */
public enum LocalCommandResponseStatus {

    /**
     * Only two outcomes exist, and there is no UNKNOWN fallback in this enum.
     */
    OK,

    SYSTEM_ERROR

}
