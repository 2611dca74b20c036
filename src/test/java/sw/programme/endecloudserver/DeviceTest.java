package sw.programme.endecloudserver;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.Test;
import org.springframework.messaging.simp.stomp.StompSession;

/**
 * The device jobs over HTTP and STOMP.
 */
class DeviceTest extends ServerTestSupport {

    @Test
    void profileIsSentToDeviceOverSocket() throws Exception {
        StompSession session = deviceSocket(1);
        BlockingQueue<Map<String, Object>> responses = subscribe(session, "/user/queue/server/response");
        session.send("/app/v2/get/profile", Map.of("mod", MODEL, "sn", serialNumber(1)));
        Map<String, Object> response = next(responses);
        assertThat(response).containsEntry("status", 200);
        System.out.println(response);
    }
}
