/*
 * Immutable base response that carries an integer status, a message and a command string.
 * MessageDataResponse and MessageErrorResponse extend it with a payload or an error text.
 */
package sw.programme.endecloudserver.model;

public class MessageResponse {

    private final int status;
    private final String message;
    private final String command;

    public MessageResponse(int status, String message, String command) {
        this.status = status;
        this.message = message;
        this.command = command;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getCommand() {
        return command;
    }

}
