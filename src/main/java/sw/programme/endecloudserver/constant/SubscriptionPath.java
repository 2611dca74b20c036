/*
 * Lists the destination paths used for message subscriptions: console topics for device status,
 * device deletion and deploy status, a per-profile topic, and two reply queues.
 */
package sw.programme.endecloudserver.constant;

public class SubscriptionPath {
    public static final String TOPIC_CONSOLE_DEVICE_STATUS = "/topic/console/device/status";
    public static final String TOPIC_CONSOLE_DEVICE_DELETION = "/topic/console/device/deletion";
    public static final String TOPIC_CONSOLE_DEPLOY_STATUS = "/topic/console/deploy/status";

    /**
     * Needs an integer argument; for example, 7 gives "/topic/profile/7", and a non-integer makes
     * String.format throw.
     */
    public static final String TOPIC_PROFILE_FORMAT = "/topic/profile/%d";

    public static final String QUEUE_SERVER_RESPONSE = "/queue/server/response";
    public static final String QUEUE_CONSOLE_SERVER_RESPONSE = "/queue/console/server/response";

    private SubscriptionPath() {}
}
