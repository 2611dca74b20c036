/*
 * MessageResponse extended with an error string that sits alongside the inherited status, message
 * and command.
 */
package sw.programme.endecloudserver.model;

public class MessageErrorResponse extends MessageResponse {

    private final String error;

    public MessageErrorResponse(int status, String message, String command, String error) {
        super(status, message, command);
        this.error = error;
    }

    public String getError() {
        return error;
    }

}
