package sw.programme.endecloudserver.type;

/**
 * Checked exception carrying an EnDeCloud error code next to its message.
 */
public class EnDeCloudException extends Exception {

    private final int errorCode;

    public EnDeCloudException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
