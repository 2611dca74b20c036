package sw.programme.endecloudserver.model;

/**
 * Immutable message published to a topic: the command name and its data payload, held as given.
 */
public class TopicMessageData {

    private final String command;
    private final Object data;

    public TopicMessageData(String command, Object data) {
        this.command = command;
        this.data = data;
    }

    public String getCommand() {
        return command;
    }

    public Object getData() {
        return data;
    }

}
