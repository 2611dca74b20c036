/*
 * Runs the Agility flow end to end. Console calls and a device STOMP socket go through helpers
 * inherited from ServerTestSupport, and an EdcsServer on a local port plays the EDCS side. The
 * schedulers are triggered by calling their methods by name through ReflectionTestUtils, so each
 * test decides exactly when linking and delivery run. Server state carries from one test to the
 * next: the stored account and the data already sent stay in place. That is why the order
 * annotations matter and test 5 relies on test 4's linking.
 */
package sw.programme.endecloudserver;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import com.sun.net.httpserver.HttpServer;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.edcs.EdcsServer;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.scheduler.AgilityDataDeliveryScheduler;
import sw.programme.endecloudserver.scheduler.AgilityDeviceLinkingScheduler;

/**
 * Agility against the EDCS stand-in on 28081: account verification, data from a device with
 * linking and delivery, a 401 and a 500 from EDCS, and unlinking on unenrollment. Device 7 is
 * this class's device; the tests run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgilityTest extends ServerTestSupport {

    /**
     * Must match the "user:password" credentials given to EdcsServer.start, or EDCS rejects the
     * stored account.
     */
    private static final String USER = "agility";
    private static final String PASSWORD = "agility1234";
    private static final int DEVICE_ID = 7;
    /**
     * The serial number and model joined with "/". This is the form that EdcsServer.linkedDevices
     * and DataEntry.device report, so assertions compare against it.
     */
    private static final String DEVICE = serialNumber(DEVICE_ID) + "/" + MODEL;

    private static EdcsServer edcs;

    @Autowired
    private EnDeCloudDataManager dataManager;

    @Autowired
    private AgilityDeviceLinkingScheduler linkingScheduler;

    @Autowired
    private AgilityDataDeliveryScheduler deliveryScheduler;

    @Autowired
    private OkHttpClient httpClient;

    @BeforeAll
    static void startEdcs() throws Exception {
        edcs = EdcsServer.start(EdcsServer.DEFAULT_PORT, USER + ":" + PASSWORD);
    }

    /**
     * Stops the stand-in and leaves the stored account invalid, so that no other test class's
     * unenrolling or deleting tries to reach the stopped EDCS.
     */
    @AfterAll
    static void stopEdcs(@Autowired EnDeCloudDataManager dataManager) {
        edcs.stop();
        dataManager.executeSetAgilityAccountInvalid();
    }

    /**
     * Must run first: it expects no account stored yet, so the username is an empty string and the
     * account is not verified.
     */
    @Test
    @Order(1)
    void accountIsStoredOnlyWhenEdcsVerifiesIt() throws Exception {
        JSONObject account = account();
        assertThat(account.getString("username")).isEmpty();
        assertThat(account.getBoolean("verified")).isFalse();

        // A wrong password gets 400, and the check after it shows that the failed attempt stored
        // nothing.
        assertThat(verify(PASSWORD + "x").statusCode()).isEqualTo(400);
        assertThat(account().getString("username")).isEmpty();

        assertThat(verify(PASSWORD).statusCode()).isEqualTo(200);
        account = account();
        assertThat(account.getString("username")).isEqualTo(USER);
        assertThat(account.getBoolean("verified")).isTrue();
        assertThat(account.getBoolean("valid")).isTrue();
    }

    @Test
    @Order(2)
    void unauthorizedAnswerFromEdcsMarksAccountInvalid() throws Exception {
        assertThat(verify(PASSWORD).statusCode()).isEqualTo(200);
        edcs.stop();
        // Same port, other credentials: from now on EDCS rejects the stored account with 401.
        edcs = EdcsServer.start(EdcsServer.DEFAULT_PORT, "other:other1234");
        try {
            // A status of 200 means the data was stored on the server. The delivery run that
            // follows is what contacts EDCS.
            assertThat(sendData("401")).containsEntry("status", 200); // pending data to deliver
            ReflectionTestUtils.invokeMethod(deliveryScheduler, "executeDelivery");

            JSONObject account = account();
            // Rejected credentials keep the username but clear the valid flag.
            assertThat(account.getString("username")).isEqualTo(USER);
            assertThat(account.getBoolean("valid")).isFalse();
        } finally {
            edcs.stop();
            // Puts back the matching credentials, so later tests can verify the account again.
            edcs = EdcsServer.start(EdcsServer.DEFAULT_PORT, USER + ":" + PASSWORD);
        }
    }

    /**
     * Checks that after a 500 answer every OkHttp connection goes back to the pool, that is, the
     * idle count equals the total count.
     */
    @Test
    @Order(3)
    void serverErrorFromEdcsLeavesNoConnectionInUse() throws Exception {
        assertThat(verify(PASSWORD).statusCode()).isEqualTo(200);
        assertThat(sendData("500")).containsEntry("status", 200);
        edcs.stop();
        // A plain JDK server on the EDCS port that answers every path with 500 and the body "{}".
        HttpServer failing = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), EdcsServer.DEFAULT_PORT), 0);
        failing.createContext("/", exchange -> {
            // The declared length 2 equals the two bytes of "{}".
            exchange.sendResponseHeaders(500, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        failing.start();
        try {
            ReflectionTestUtils.invokeMethod(deliveryScheduler, "executeDelivery");
            ConnectionPool pool = httpClient.connectionPool();
            // Waits at most 40 × 50 ms = 2 s for the pool to settle before the final assertion.
            for (int i = 0; i < 40 && pool.idleConnectionCount() != pool.connectionCount(); i++) {
                Thread.sleep(50); // a scheduler's own call may hold a connection for a moment
            }
            assertThat(pool.idleConnectionCount()).isEqualTo(pool.connectionCount());
        } finally {
            // Stops at once (0 s delay) so the port is free for the restarted EdcsServer.
            failing.stop(0);
            edcs = EdcsServer.start(EdcsServer.DEFAULT_PORT, USER + ":" + PASSWORD);
        }
    }

    @Test
    @Order(4)
    void deviceDataIsLinkedAndDeliveredOnce() throws Exception {
        assertThat(verify(PASSWORD).statusCode()).isEqualTo(200);
        // Request id "801" keeps this entry apart from those sent in tests 2 and 3 ("401", "500")
        // when filtering what EDCS received.
        Map<String, Object> reply = sendData("801");
        assertThat(reply).containsEntry("status", 200).containsEntry("command", "AGILITY_DATA");

        // Linking must run before delivery; the assertion shows the device is linked to the
        // account on EDCS after this run.
        ReflectionTestUtils.invokeMethod(linkingScheduler, "execute");
        assertThat(edcs.linkedDevices(USER)).contains(DEVICE);

        ReflectionTestUtils.invokeMethod(deliveryScheduler, "executeDelivery");
        assertThat(received("801")).singleElement().satisfies(entry -> {
            assertThat(entry.dataType()).isEqualTo("barcode");
            assertThat(entry.data()).isEqualTo("4711 Ä"); // sent as UTF-8 and declared so
            assertThat(entry.method()).isEqualTo(1);
        });

        // Delivered data is marked so: the next run does not send it again.
        ReflectionTestUtils.invokeMethod(deliveryScheduler, "executeDelivery");
        assertThat(received("801")).hasSize(1);
    }

    @Test
    @Order(5)
    void unenrollingUnlinksDeviceAndClearsItsData() throws Exception {
        // Depends on test 4 having linked the device and stored its data.
        assertThat(edcs.linkedDevices(USER)).contains(DEVICE);
        assertThat(dataManager.executeGetNonProxyAgilityDeviceList()).contains(DEVICE);

        // The unenroll call takes a JSON array of device ids, here just device 7.
        JSONObject body = new JSONObject().put("deviceIds", new JSONArray().put(DEVICE_ID));
        assertThat(send(admin(), "PUT", "/console/unenroll/device", body).statusCode()).isEqualTo(200);

        // Unenrolling alone, with no scheduler run, removes the link on EDCS and the device from
        // the server's Agility list.
        assertThat(edcs.linkedDevices(USER)).doesNotContain(DEVICE);
        assertThat(dataManager.executeGetNonProxyAgilityDeviceList()).doesNotContain(DEVICE);
    }

    /**
     * Reads the stored account through the console API as admin and returns its "data" object.
     */
    private static JSONObject account() throws Exception {
        var response = send(admin(), "GET", "/console/agility/account", null);
        assertThat(response.statusCode()).isEqualTo(200);
        return json(response).getJSONObject("data");
    }

    /**
     * Sends the fixed USER with the given password, so tests can pass a wrong one on purpose.
     */
    private static HttpResponse<String> verify(String password) throws Exception {
        return send(admin(), "POST", "/console/agility/account/verification",
                new JSONObject().put("username", USER).put("password", password));
    }

    /** Device 7 sends one Agility data entry over its socket; answers the server's reply. */
    private static Map<String, Object> sendData(String requestId) throws Exception {
        StompSession session = deviceSocket(DEVICE_ID);
        try {
            // "/user/queue/..." resolves to this session's own queue, because
            // WebSocketConfiguration names each connection by its random id.
            BlockingQueue<Map<String, Object>> replies = subscribe(session, "/user/queue/server/response");
            Thread.sleep(200); // let the subscription settle before the request
            // Sent to "/app/add/agility/data" with the short JSON keys the server's message data
            // classes bind, such as "sn" and "mod". "dtrqid" carries the request id that
            // received() filters on.
            session.send("/app/add/agility/data", Map.of("sn", serialNumber(DEVICE_ID), "mod", MODEL,
                    "dtrqid", requestId, "dtrqmt", 1, "dtrqdttp", "barcode", "dtrqdt", "4711 Ä",
                    "dtrqts", "2024-01-01 10:00:00", "env", 0, "ts", "2024-01-01 10:00:01", "chsum", "x"));
            return next(replies);
        } finally {
            // Disconnects in finally, so each call's socket closes even when no reply arrives.
            session.disconnect();
        }
    }

    /**
     * Filters by both device and request id, so entries from other tests or other devices on the
     * shared EdcsServer are not counted.
     */
    private static List<EdcsServer.DataEntry> received(String requestId) {
        return edcs.receivedData().stream()
                .filter(e -> e.device().equals(DEVICE) && e.requestId().equals(requestId))
                .toList();
    }
}
