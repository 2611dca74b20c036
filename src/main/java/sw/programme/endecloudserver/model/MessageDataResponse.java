/*
 * MessageResponse extended with one arbitrary payload object, which is stored unchanged alongside
 * the status, message and command.
 */
package sw.programme.endecloudserver.model;

public class MessageDataResponse extends MessageResponse {

    private final Object data;

    public MessageDataResponse(int status, String message, String command, Object data) {
        super(status, message, command);
        this.data = data;
    }

    public Object getData() {
        return data;
    }

}
