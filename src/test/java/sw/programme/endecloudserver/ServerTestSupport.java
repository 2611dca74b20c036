package sw.programme.endecloudserver;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import stubs.edcdtm.EdcdtmStandIn;

/**
 * The server as the program builds it, on a real port, over the data that the stand-in's store
 * file holds before the context starts (written once for all the test classes that share the
 * context). Devices, profiles, files and groups can only be made by licensed operations, so they
 * are put in place here.
 */
@SpringBootTest(classes = CLEndecloudApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        args = {"--server.address=127.0.0.1", "--server.port=18189", "--fsvr-port=18190"})
public abstract class ServerTestSupport {

    protected static final String BASE_URL = "http://127.0.0.1:18189";
    protected static final String MODEL = "RS35";
    protected static final long CREATE_TIME = 1700000000000L;
    protected static final String ADC_FILE_NAME = "settings.adc";

    /** The data folder of the server: $LOCALAPPDATA/ExampleVendor/EnDeCloud. */
    protected static final Path DATA_DIR = Paths.get(System.getenv("LOCALAPPDATA"), "ExampleVendor", "EnDeCloud");

    static {
        try {
            FileSystemUtils.deleteRecursively(DATA_DIR);
            Files.createDirectories(DATA_DIR);
            writeStore();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Devices SN0001.. of one model: 1 enrolled (token, socket, profile, deployment, Agility), 2
     * connected but silent for long (connection detection), 3 with a wrong record checksum
     * (invalid device check), 4 unenrolled, 5 to unenroll, 6 to delete, 7 Agility unlinking.
     * Profile 1 uses ADC file 1; group 1 holds device 1; users besides admin: a viewer and a manager.
     */
    private static void writeStore() throws IOException {
        JSONArray devices = new JSONArray();
        for (int id = 1; id <= 7; id++) {
            String sn = serialNumber(id);
            devices.put(new JSONObject()
                    .put("id", id).put("serialNumber", sn).put("model", MODEL).put("profileId", 1)
                    .put("status", id == 2 ? 1 : id == 4 ? 3 : 2).put("ip", "127.0.0.1")
                    .put("createTimeMillis", CREATE_TIME)
                    .put("checksum", id == 3 ? "wrong" : EdcdtmStandIn.getDeviceChecksum(sn, MODEL, CREATE_TIME)));
        }
        JSONObject store = new JSONObject()
                .put("devices", devices)
                .put("profiles", new JSONArray().put(new JSONObject().put("id", 1).put("name", "Warehouse")
                        .put("code", "WH-0001").put("adcFileId", 1).put("adcFileRevisionId", 1)))
                .put("files", new JSONArray()
                        .put(new JSONObject().put("id", 1).put("name", ADC_FILE_NAME).put("type", 1)
                                .put("revisions", new JSONArray().put(new JSONObject().put("id", 1).put("version", "1"))))
                        .put(new JSONObject().put("id", 2).put("name", "unused.adc").put("type", 1)
                                .put("revisions", new JSONArray().put(new JSONObject().put("id", 2).put("version", "1")))))
                .put("groups", new JSONArray().put(new JSONObject().put("id", 1).put("name", "Floor 1")
                        .put("deviceIds", new JSONArray().put(1))))
                .put("appLists", new JSONArray().put(new JSONObject().put("id", 1).put("name", "Games").put("type", 1)
                        .put("apps", new JSONArray().put(new JSONObject().put("appName", "Game")
                                .put("packageName", "com.example.game")))))
                .put("users", new JSONArray()
                        .put(new JSONObject().put("id", 2).put("username", "viewer").put("role", 4)
                                .put("password", EdcdtmStandIn.encodePassword("viewer1234")))
                        .put(new JSONObject().put("id", 3).put("username", "manager").put("role", 2)
                                .put("password", EdcdtmStandIn.encodePassword("manager1234"))));
        Files.writeString(DATA_DIR.resolve("edcdtm-store.json"), store.toString());

        Path adcFile = DATA_DIR.resolve(Paths.get("upload", "1", "1", "1", DigestUtils.sha256Hex(ADC_FILE_NAME)));
        Files.createDirectories(adcFile.getParent());
        Files.writeString(adcFile, "adc content");
    }

    protected static String serialNumber(int deviceId) {
        return String.format("SN%04d", deviceId);
    }

    // HTTP

    /** Without a login; one for all, since each client keeps threads that FileService counts. */
    private static final HttpClient ANONYMOUS = HttpClient.newHttpClient();

    /** A logged-in client that keeps its cookies; without a user, the anonymous one. */
    protected static HttpClient client(String username, String password) throws Exception {
        if (username == null) {
            return ANONYMOUS;
        }
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String form = "username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(BASE_URL + "/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        if (!response.headers().firstValue("Location").orElse("").endsWith("/home")) {
            throw new IllegalStateException("Login failed for " + username);
        }
        return client;
    }

    protected static HttpClient admin() throws Exception {
        return client("admin", "admin1234");
    }

    /** Sends method path with a JSON body (or none) and answers the response. */
    protected static HttpResponse<String> send(HttpClient client, String method, String path, Object json)
            throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(BASE_URL + path));
        if (json != null) {
            builder.header("Content-Type", "application/json");
        }
        builder.method(method, json == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(json.toString()));
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected static JSONObject json(HttpResponse<String> response) {
        return new JSONObject(response.body());
    }

    // Devices

    /** The device token that /device/token gives to device deviceId of profile 1. */
    protected static String deviceToken(int deviceId) throws Exception {
        String sn = serialNumber(deviceId);
        JSONObject request = new JSONObject().put("mod", MODEL).put("sn", sn).put("pfid", 1)
                .put("cksum", EdcdtmStandIn.getDeviceTokenRequestingChecksum(sn, MODEL, 1));
        HttpResponse<String> response = send(client(null, null), "POST", "/device/token", request);
        return json(response).getJSONObject("data").getString("access_token");
    }

    /** A STOMP connection to endpoint with the given handshake headers. */
    protected static StompSession stomp(String endpoint, WebSocketHttpHeaders headers) throws Exception {
        WebSocketStompClient stompClient = new WebSocketStompClient(new StandardWebSocketClient());
        stompClient.setMessageConverter(new MappingJackson2MessageConverter());
        return stompClient.connect("ws://127.0.0.1:18189" + endpoint, headers, new StompSessionHandlerAdapter() {})
                .get(10, TimeUnit.SECONDS);
    }

    /** The device socket of device deviceId, with its token. */
    protected static StompSession deviceSocket(int deviceId) throws Exception {
        WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
        headers.add("Authorization", "Bearer " + deviceToken(deviceId));
        return stomp("/cipherlab-endecloud", headers);
    }

    /** Subscribes to destination; the messages arrive as maps in the queue. */
    protected static BlockingQueue<Map<String, Object>> subscribe(StompSession session, String destination) {
        BlockingQueue<Map<String, Object>> queue = new LinkedBlockingQueue<>();
        session.subscribe(destination, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return Map.class;
            }

            @Override
            @SuppressWarnings("unchecked")
            public void handleFrame(StompHeaders headers, Object payload) {
                queue.add((Map<String, Object>) payload);
            }
        });
        return queue;
    }

    /** The next message of queue, failing after ten seconds. */
    protected static Map<String, Object> next(BlockingQueue<Map<String, Object>> queue) throws InterruptedException {
        Map<String, Object> message = queue.poll(10, TimeUnit.SECONDS);
        if (message == null) {
            throw new AssertionError("No message within 10 s");
        }
        return message;
    }
}
