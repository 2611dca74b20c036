package sw.programme.endecloudserver.model;

/**
 * Immutable base body of every REST response, holding status and message. Subclasses add data
 * or error fields.
 */
public class ResponseResult {

    private final int status;
    private final String message;

    public ResponseResult(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

}
