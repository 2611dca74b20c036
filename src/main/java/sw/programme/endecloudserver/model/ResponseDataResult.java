package sw.programme.endecloudserver.model;

/**
 * ResponseResult plus an arbitrary data payload, held as given.
 */
public class ResponseDataResult extends ResponseResult {

    private final Object data;

    public ResponseDataResult(int status, String message, Object data) {
        super(status, message);
        this.data = data;
    }

    public Object getData() {
        return data;
    }

}
