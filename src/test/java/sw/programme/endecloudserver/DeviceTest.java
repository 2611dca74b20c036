/*
 * Tests the side of the server that devices use: the token endpoint, the device and console STOMP
 * endpoints, file downloads, and the schedulers that store what devices report. A device gets a
 * JWT from deviceToken and opens its socket with it as a bearer header, while a console socket
 * reuses a logged-in HTTP client's JSESSIONID cookie. Most exchanges subscribe to a reply
 * destination, send to an /app destination and take the next reply, a map with "status", "command"
 * and, usually, "data". Stored results are checked by calling the schedulers' private methods
 * through reflection and reading back through EnDeCloudDataManager, so the tests do not wait for
 * the schedules. Each test that opens device 1's socket closes it through close, which waits for
 * SessionManager to drop the serial number so that no session is left for the next test.
 */
package sw.programme.endecloudserver;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.socket.WebSocketHttpHeaders;

import stubs.edcdtm.EdcdtmStandIn;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.manager.SessionManager;
import sw.programme.endecloudserver.model.DeployRecord;
import sw.programme.endecloudserver.model.Device;
import sw.programme.endecloudserver.scheduler.DeviceDeploymentUpdateScheduler;
import sw.programme.endecloudserver.scheduler.DeviceUpdateScheduler;
import sw.programme.endecloudserver.service.FileService;
import sw.programme.endecloudserver.type.DeploymentStatus;
import sw.programme.endecloudserver.type.DeviceStatus;

/**
 * The device side over HTTP and STOMP, with device 1 (4 unenrolled). The status report runs
 * first: the console topic hears of a device at most once a minute, and the remote control test
 * needs the remote control support that the report stores.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceTest extends ServerTestSupport {

    /**
     * Destination for replies the server sends to the device's own user session.
     */
    private static final String REPLIES = "/user/queue/server/response";
    /**
     * Topic on which the console hears about device status changes.
     */
    private static final String DEVICE_STATUS_TOPIC = "/topic/console/device/status";
    /**
     * Serial number of device 1, from serialNumber; close waits on this number, so it only suits
     * device 1's sessions.
     */
    private static final String SN = serialNumber(1);

    /**
     * Spring beans are injected into the test instance; this is why close is an instance method
     * while the other helpers are static.
     */
    @Autowired
    private EnDeCloudDataManager manager;
    @Autowired
    private SessionManager sessionManager;
    @Autowired
    private DeviceUpdateScheduler deviceUpdateScheduler;
    @Autowired
    private DeviceDeploymentUpdateScheduler deploymentUpdateScheduler;

    @Test
    void enrollmentIsRefusedForTheLicence() throws Exception {
        // A complete enrollment request; its checksum is a dummy, yet the answer checked is the
        // licence refusal.
        JSONObject request = new JSONObject().put("cod", "WH-0001").put("sn", "SN0100").put("mod", MODEL)
                .put("osnm", "Android").put("osver", "13").put("oscb", "").put("agver", "2.0.1").put("cksum", "x");
        // Both the v1 and the v2 enrollment paths must refuse in the same way, with 403 and error
        // code "1015".
        for (String path : new String[] {"/device/enroll", "/v2/device/enroll"}) {
            HttpResponse<String> response = send(client(null, null), "POST", path, request);
            assertThat(response.statusCode()).as(path).isEqualTo(403);
            assertThat(json(response).getString("error")).as(path).isEqualTo("1015");
        }
    }

    @Test
    void tokenIsAJwtForTheDevice() throws Exception {
        // A JWT is three dot-separated base64url parts; only the middle one, the payload, is
        // decoded here, and the signature is not checked.
        String[] parts = deviceToken(1).split("\\.");
        assertThat(parts).hasSize(3);
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        assertThat(payload.getString("sub")).isEqualTo(SN);
        assertThat(payload.getString("mod")).isEqualTo(MODEL);
        // The profile id claim is a string, not a number.
        assertThat(payload.getString("pfid")).isEqualTo("1");
        assertThat(payload.getString("iss")).isEqualTo(BASE_URL);
    }

    @Test
    void socketRefusesAMissingTokenAndAnUnenrolledDevice() throws Exception {
        // No Authorization header at all.
        assertRefused(new WebSocketHttpHeaders());
        // A well-formed token, but for device 4, which is unenrolled.
        assertRefused(bearer(deviceToken(4)));
    }

    @Test
    @Order(1)
    void statusReportsAnswerReachTheConsoleAndArePersisted() throws Exception {
        // The console subscribes to the topic before the device connects, so the status news is
        // not missed.
        StompSession console = consoleSocket(admin());
        StompSession device = null;
        try {
            BlockingQueue<Map<String, Object>> news = listen(console, DEVICE_STATUS_TOPIC);
            device = deviceSocket(1);
            BlockingQueue<Map<String, Object>> replies = listen(device, REPLIES);
            // The v1 report sends battery and signal as numbers; the v2 report below sends every
            // value as a string.
            Map<String, Object> reply = ask(device, replies, "/app/update/device", Map.of("sn", SN, "mod", MODEL,
                    "osnm", "Android", "osver", "12", "oscb", "", "agver", "2.0.1", "btcap", 50, "wfsig", -60, "pfid", 1));
            assertThat(reply).containsEntry("status", 200).containsEntry("command", "DEVICE_STATUS");
            // Other devices' news may arrive first, so await skips messages until one for this
            // serial number appears.
            assertThat(await(news, m -> SN.equals(m.get("sn")))).containsEntry("id", 1).containsEntry("stat", 1)
                    .containsEntry("osver", "12");

            // The v2 report is not awaited on the topic; the console hears of a device at most
            // once a minute.
            reply = ask(device, replies, "/app/v2/update/device", statusV2(SN));
            assertThat(reply).containsEntry("status", 200).containsEntry("command", "DEVICE_STATUS");
            assertThat(data(reply)).containsEntry("dataVersion", 4);

            // Runs the private update check now instead of waiting for its schedule, so the
            // reports are written to the store.
            ReflectionTestUtils.invokeMethod(deviceUpdateScheduler, "checkDeviceUpdate");
            Device stored = manager.executeGetDeviceById(1);
            assertThat(stored.getStatus()).isEqualTo(DeviceStatus.CONNECTED);
            // The stored values are those of the later v2 report, for example "77" sent as a
            // string and stored as 77.
            assertThat(stored.getOsVersion()).isEqualTo("13");
            assertThat(stored.getBatteryCapacity()).isEqualTo(77);
            assertThat(stored.getIp()).isEqualTo("10.0.0.5");
            assertThat(stored.isRemoteControlSupported()).isTrue();
        } finally {
            // The device socket can still be null if deviceSocket threw before it was assigned.
            if (device != null) {
                close(device);
            }
            console.disconnect();
        }
    }

    /** The console's remote control messages. */
    @Test
    @Order(2)
    void remoteControlStartIsRefusedForTheLicence() throws Exception {
        StompSession console = consoleSocket(admin());
        try {
            BlockingQueue<Map<String, Object>> replies = listen(console, "/user/queue/console/server/response");
            // Starting is refused by the licence, and the reply names the START command.
            assertThat(ask(console, replies, "/app/perform/remote/control", Map.of("act", "start", "did", 1)))
                    .containsEntry("status", 403).containsEntry("command", "START_REMOTE_CONTROL")
                    .containsEntry("error", "EnDeCloud license has been expired. Please update license.");
            // Nothing was started, so there is nothing to stop
            assertThat(ask(console, replies, "/app/perform/remote/control", Map.of("act", "stop", "did", 1)))
                    .containsEntry("status", 400).containsEntry("command", "STOP_REMOTE_CONTROL");
            // A time update is answered 200 even though no remote control is running.
            assertThat(ask(console, replies, "/app/update/remote/control/time", Map.of("ts", System.currentTimeMillis())))
                    .containsEntry("status", 200).containsEntry("command", "REMOTE_CONTROL_REPORT");
        } finally {
            console.disconnect();
        }
    }

    /** The licence refuses every start, so a device reporting ENABLED is refused. */
    @Test
    void remoteControlStatusIsRefusedWithoutAStartedRemoteControl() throws Exception {
        StompSession device = deviceSocket(1);
        try {
            BlockingQueue<Map<String, Object>> replies = listen(device, REPLIES);
            // rcst 1 is the ENABLED report the method's own comment refers to.
            assertThat(ask(device, replies, "/app/update/remote/control/status", Map.of("sn", SN, "mod", MODEL, "rcst", 1)))
                    .containsEntry("status", 400).containsEntry("command", "REMOTE_CONTROL_STATUS");
        } finally {
            close(device);
        }
    }

    @Test
    void profileIsSentToDeviceOverSocket() throws Exception {
        StompSession device = deviceSocket(1);
        try {
            BlockingQueue<Map<String, Object>> replies = listen(device, REPLIES);
            // The v2 destination and the v1 destination with the profile id in its path must
            // return the same profile.
            for (String destination : new String[] {"/app/v2/get/profile", "/app/get/profile/1"}) {
                Map<String, Object> reply = ask(device, replies, destination, Map.of("mod", MODEL, "sn", SN));
                assertThat(reply).as(destination).containsEntry("status", 200).containsEntry("command", "PROFILE_INFO");
                assertThat(data(reply)).as(destination).containsEntry("id", 1)
                        .containsEntry("name", "Warehouse").containsEntry("adcFileName", ADC_FILE_NAME);
            }
        } finally {
            close(device);
        }
    }

    @Test
    void deploymentStatusIsAnsweredAndPersisted() throws Exception {
        StompSession device = deviceSocket(1);
        try {
            BlockingQueue<Map<String, Object>> replies = listen(device, REPLIES);
            // The key "Pfrid" is sent as it stands; the reply's data echoes the "upid" value.
            Map<String, Object> reply = ask(device, replies, "/app/update/deployment", Map.of("sn", SN, "mod", MODEL,
                    "pfid", 1, "Pfrid", 1, "stat", DeploymentStatus.DOWNLOADING.getId(), "pgs", 40, "upid", "up-1"));
            assertThat(reply).containsEntry("status", 200).containsEntry("command", "UPDATE_DEPLOYMENT")
                    .containsEntry("data", "up-1");
            // The latest record already shows the new status and progress before the scheduler has
            // run.
            reply = ask(device, replies, "/app/get/latest/deployment/record", Map.of("sn", SN, "mod", MODEL));
            assertThat(reply).containsEntry("status", 200).containsEntry("command", "LATEST_DEPLOY_RECORD");
            assertThat(data(reply)).containsEntry("profileRevisionId", 1)
                    .containsEntry("status", DeploymentStatus.DOWNLOADING.getId()).containsEntry("progress", 40);

            // Runs the private deployment check now, so the report is written to the store and can
            // be read back.
            ReflectionTestUtils.invokeMethod(deploymentUpdateScheduler, "checkDeviceDeploymentUpdate");
            DeployRecord stored = manager.executeGetDeployRecord(MODEL, SN);
            assertThat(stored.getProfileRevisionId()).isEqualTo(1);
            assertThat(stored.getStatus()).isEqualTo(DeploymentStatus.DOWNLOADING);
            assertThat(stored.getProgress()).isEqualTo(40);
        } finally {
            close(device);
        }
    }

    @Test
    void agilityDataIsStoredOnceAndOnlyForKnownDevices() throws Exception {
        StompSession device = deviceSocket(1);
        try {
            BlockingQueue<Map<String, Object>> replies = listen(device, REPLIES);
            // "dtrqid" is sent as a string, but the reply echoes it as the number 4201.
            Map<String, Object> data = Map.of("sn", SN, "mod", MODEL, "dtrqid", "4201", "dtrqmt", 1,
                    "dtrqdttp", "json", "dtrqdt", "{\"qty\":3}", "dtrqts", "2024/01/01 10:00:00", "env", 0, "ts", "1", "chsum", "");
            assertThat(ask(device, replies, "/app/add/agility/data", data))
                    .containsEntry("status", 200).containsEntry("command", "AGILITY_DATA").containsEntry("data", 4201);
            // The device is then listed as "serial/model" among the non-proxy agility devices.
            assertThat(manager.executeGetNonProxyAgilityDeviceList()).contains(SN + "/" + MODEL);
            // Already processed (1300)
            assertThat(ask(device, replies, "/app/add/agility/data", data))
                    .containsEntry("status", 400).containsEntry("data", 4201);
            // A copy with another serial number and a new request id, so the refusal is for the
            // unknown device and not for a repeated id.
            Map<String, Object> unknown = new HashMap<>(data);
            unknown.put("sn", "SN0099");
            unknown.put("dtrqid", "4202");
            assertThat(ask(device, replies, "/app/add/agility/data", unknown))
                    .containsEntry("status", 400).containsEntry("data", 4202);
        } finally {
            close(device);
        }
    }

    @Test
    void filesAndFileServiceStatusAreServed() throws Exception {
        // A client without a login; file downloads and the service status need no session.
        HttpClient client = client(null, null);
        // The v1 path ends with the file name, while the v2 path carries it in the "n" query
        // parameter; both serve the same content.
        for (String path : new String[] {"/file/1/1/" + ADC_FILE_NAME, "/v2/file/1/1/1?n=" + ADC_FILE_NAME}) {
            HttpResponse<String> response = send(client, "GET", path, null);
            assertThat(response.statusCode()).as(path).isEqualTo(200);
            assertThat(response.body()).as(path).isEqualTo("adc content");
        }
        HttpResponse<String> response = send(client, "GET", "/file/service/status", null);
        assertThat(response.statusCode()).isEqualTo(200);
        // The water level "wl" must lie between 0 and FileService's maximum.
        assertThat(json(response).getJSONObject("data").getInt("wl")).isBetween(0, FileService.MAX_ALLOWED_WATER_LEVEL);
    }

    @Test
    void disconnectedDeviceIsMarkedAndConsoleIsTold() throws Exception {
        HttpClient admin = admin();
        StompSession console = consoleSocket(admin);
        try {
            // The topic is subscribed before the device connects, so the disconnect news cannot be
            // missed.
            BlockingQueue<Map<String, Object>> news = listen(console, DEVICE_STATUS_TOPIC);
            StompSession device = deviceSocket(1);
            try {
                BlockingQueue<Map<String, Object>> replies = listen(device, REPLIES);
                // A status report makes the device connected before its socket is closed.
                assertThat(ask(device, replies, "/app/v2/update/device", statusV2(SN))).containsEntry("status", 200);
            } finally {
                close(device);
            }

            int disconnected = DeviceStatus.DISCONNECTED.getId();
            // Waits for this device's news with the DISCONNECTED id; stat arrives as an Integer,
            // so the id is boxed for equals.
            await(news, m -> SN.equals(m.get("sn")) && Integer.valueOf(disconnected).equals(m.get("stat")));
            // The console's device list must show the same status.
            JSONObject listed = deviceOf(json(send(admin, "GET", "/console/devices", null)), 1);
            assertThat(listed.getInt("stat")).isEqualTo(disconnected);
        } finally {
            console.disconnect();
        }
    }

    // Rules and error paths the device side rests on

    @Test
    void tokenIsRefusedForABadChecksumAnUnknownProfileOrAnEmptyField() throws Exception {
        // Three requests that are each wrong in one way only: the checksum, the profile, or an
        // empty serial number.
        JSONObject badChecksum = tokenRequest(SN, 1, "bad");
        // The checksum is computed correctly for profile 99, so only the unknown profile can cause
        // the refusal.
        JSONObject unknownProfile = tokenRequest(SN, 99, EdcdtmStandIn.getDeviceTokenRequestingChecksum(SN, MODEL, 99));
        JSONObject emptySerialNumber = tokenRequest("", 1, EdcdtmStandIn.getDeviceTokenRequestingChecksum("", MODEL, 1));
        for (JSONObject request : new JSONObject[] {badChecksum, unknownProfile, emptySerialNumber}) {
            HttpResponse<String> response = send(client(null, null), "POST", "/device/token", request);
            assertThat(response.statusCode()).as(request.toString()).isEqualTo(400);
            // A refused token request carries no "data" field.
            assertThat(json(response).has("data")).isFalse();
        }
    }

    @Test
    void socketRefusesAForgedTokenAndAnUnknownDevice() throws Exception {
        // The header and payload of a real token are kept, and only the signature is replaced, so
        // the refusal must come from the signature check.
        String token = deviceToken(1);
        String forged = token.substring(0, token.lastIndexOf('.') + 1)
                + Base64.getUrlEncoder().withoutPadding().encodeToString("forged".getBytes(StandardCharsets.UTF_8));
        assertRefused(bearer(forged));
        // The token endpoint issues a token for SN0099, but the socket must refuse it because no
        // such device is stored.
        JSONObject request = tokenRequest("SN0099", 1, EdcdtmStandIn.getDeviceTokenRequestingChecksum("SN0099", MODEL, 1));
        String unknownDeviceToken = json(send(client(null, null), "POST", "/device/token", request))
                .getJSONObject("data").getString("access_token");
        assertRefused(bearer(unknownDeviceToken));
    }

    @Test
    void statusOfAnUnknownDeviceIsRefused() throws Exception {
        StompSession device = deviceSocket(1);
        try {
            BlockingQueue<Map<String, Object>> replies = listen(device, REPLIES);
            // Device 1's own socket reporting for another, unknown serial number is refused with
            // 400.
            assertThat(ask(device, replies, "/app/v2/update/device", statusV2("SN0099")))
                    .containsEntry("status", 400).containsEntry("command", "DEVICE_STATUS");
        } finally {
            close(device);
        }
    }

    // Helpers

    /** A full v2 status report: every key DeviceMessageController reads. */
    private static Map<String, Object> statusV2(String serialNumber) {
        // Map.of takes at most ten pairs, so the report is built in two steps in a HashMap; every
        // value is a string.
        Map<String, Object> status = new HashMap<>(Map.of("sn", serialNumber, "mod", MODEL, "osnm", "Android",
                "osver", "13", "oscb", "b1", "agver", "2.1.0", "btcap", "77", "wfsig", "-50", "pfid", "1", "ip", "10.0.0.5"));
        status.putAll(Map.of("ftsp", "1", "ts", String.valueOf(System.currentTimeMillis()), "cols", "osnm,ip,ftsp",
                "cksum", "c"));
        return status;
    }

    /**
     * Builds a token request with the shared MODEL and the given serial number, profile id and
     * checksum.
     */
    private static JSONObject tokenRequest(String serialNumber, int profileId, String checksum) {
        return new JSONObject().put("mod", MODEL).put("sn", serialNumber).put("pfid", profileId).put("cksum", checksum);
    }

    private static WebSocketHttpHeaders bearer(String token) {
        WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
        headers.add("Authorization", "Bearer " + token);
        return headers;
    }

    /** The handshake is answered 403, so the connection never opens. */
    private static void assertRefused(WebSocketHttpHeaders headers) {
        // disconnect is only reached if the connection opened; the assertion looks for "403"
        // anywhere in the failure's stack trace.
        assertThatThrownBy(() -> stomp("/cipherlab-endecloud", headers).disconnect()).hasStackTraceContaining("403");
    }

    /** A console STOMP session of the logged-in client (its JSESSIONID cookie). */
    private static StompSession consoleSocket(HttpClient client) throws Exception {
        // Expects the client's cookie handler to be a CookieManager holding a JSESSIONID; if it is
        // not there, orElseThrow fails the test.
        HttpCookie session = ((CookieManager) client.cookieHandler().orElseThrow()).getCookieStore().getCookies()
                .stream().filter(cookie -> cookie.getName().equals("JSESSIONID")).findFirst().orElseThrow();
        WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
        headers.add("Cookie", session.getName() + "=" + session.getValue());
        return stomp("/cipherlab-console", headers);
    }

    /** Subscribes, then lets the subscription settle: the server may handle a session's frames out of order. */
    private static BlockingQueue<Map<String, Object>> listen(StompSession session, String destination)
            throws InterruptedException {
        BlockingQueue<Map<String, Object>> queue = subscribe(session, destination);
        // 100 ms is a fixed wait and not a confirmation, so a slow server could still drop an
        // early message.
        Thread.sleep(100);
        return queue;
    }

    private static Map<String, Object> ask(StompSession session, BlockingQueue<Map<String, Object>> replies,
            String destination, Object payload) throws InterruptedException {
        // Takes the next reply on the queue, so earlier replies must already have been consumed or
        // they would be read instead.
        session.send(destination, payload);
        return next(replies);
    }

    /** The first message of queue that is wanted, failing after ten seconds. */
    private static Map<String, Object> await(BlockingQueue<Map<String, Object>> queue,
            Predicate<Map<String, Object>> wanted) throws InterruptedException {
        // The wait left is recomputed after each poll; for example, an unwanted message after 3 s
        // leaves about 7 s for the next poll.
        long deadline = System.currentTimeMillis() + 10_000;
        for (long left = 10_000; left > 0; left = deadline - System.currentTimeMillis()) {
            Map<String, Object> message = queue.poll(left, TimeUnit.MILLISECONDS);
            // Unwanted messages are removed from the queue and lost.
            if (message != null && wanted.test(message)) {
                return message;
            }
        }
        throw new AssertionError("No wanted message within 10 s");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> reply) {
        // Unchecked cast: the reply's "data" must be a map, or a ClassCastException is thrown
        // where it is used.
        return (Map<String, Object>) reply.get("data");
    }

    private static JSONObject deviceOf(JSONObject response, int id) {
        // Finds the device by its numeric "id" in the response's "data" array; the error names the
        // id that is missing.
        JSONArray list = response.getJSONArray("data");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("id") == id) {
                return list.getJSONObject(i);
            }
        }
        throw new AssertionError("Device " + id + " not listed");
    }

    /** Closes device 1's socket and waits (5 s at most) until the server has let its session go. */
    private void close(StompSession device) throws InterruptedException {
        // Polls every 50 ms; when 5 s pass and the session is still there, it returns without
        // failing.
        device.disconnect();
        long deadline = System.currentTimeMillis() + 5_000;
        while (sessionManager.getSessionId(SN) != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }
}
