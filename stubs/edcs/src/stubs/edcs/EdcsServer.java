package stubs.edcs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the vendor's EDCS Agility server, which is not available here.
 *
 * <p>The server under test calls EDCS at http://edcs.example:28081 (rd-edcs.example when staging);
 * run it with {@code -Djdk.net.hosts.file=stubs/edcs/hosts} so both names resolve to 127.0.0.1,
 * where this stand-in listens. Request bodies are the JSON written by the edcdtm stand-in, read in
 * the charset that their Content-Type names (ISO-8859-1, HTTP/1.1's default for text, without one):
 * <pre>
 *   POST /ai/ac/vf   {"username":"u","password":"p"}                          verify an account
 *   PUT  /ai/dv/lk   {"username":"u","password":"p","devices":["dev", ...]}    link devices
 *   POST /ai/dt      {"username":"u","password":"p","data":[{"id":1,"device":"dev","requestId":"..",
 *                     "method":1,"dataType":"..","data":"..","time":".."}, ...]}  deliver data
 *   PUT  /ai/dv/ulk  {"username":"u","password":"p","device":"dev"}           unlink a device
 * </pre>
 * Every answer is {"status": N} with the same N as the HTTP status: 400 for a body that is not
 * such JSON, 401 for an unknown account (except verification, which answers 400 for it),
 * otherwise as described on each handler. Accounts are fixed at start; linked devices and
 * delivered data are kept in memory, per account.
 *
 * <p>Command line: {@code java stubs.edcs.EdcsServer [--port=N] user:password [user:password ...]}.
 * Tests start it in-process with {@link #start(int, String...)} and read its state with
 * {@link #linkedDevices(String)} and {@link #receivedData()}.
 */
public final class EdcsServer implements AutoCloseable {

    public static final int DEFAULT_PORT = 28081;

    /** One delivered data entry, with the account that delivered it. */
    public record DataEntry(String username, int id, String device, String requestId, int method,
                            String dataType, String data, String time) {
    }

    /** Thrown by a handler to answer with that status. */
    private static final class Status extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Status(int code, String reason) {
            super(reason, null, false, false);
            this.code = code;
        }
    }

    private static final Pattern CHARSET = Pattern.compile(";\\s*charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    private final HttpServer http;
    private final Map<String, String> passwords = new HashMap<>();          // username -> password
    private final Map<String, Set<String>> linked = new HashMap<>();        // username -> devices
    private final List<DataEntry> received = new ArrayList<>();

    private EdcsServer(int port, String... accounts) throws IOException {
        for (String account : accounts) {
            int colon = account.indexOf(':');
            if (colon <= 0) {
                throw new IllegalArgumentException("account is not user:password: " + account);
            }
            passwords.put(account.substring(0, colon), account.substring(colon + 1));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One context for everything, so a path that is only a prefix of an endpoint is a 404.
        http.createContext("/", this::handle);
    }

    /**
     * Starts a server on 127.0.0.1:port (0 picks a free port, see {@link #port()}) that knows the
     * given "user:password" accounts. Stop it with {@link #stop()} or {@link #close()}.
     */
    public static EdcsServer start(int port, String... accounts) throws IOException {
        EdcsServer server = new EdcsServer(port, accounts);
        server.http.start();
        return server;
    }

    /** The port actually listened on. */
    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    @Override
    public void close() {
        stop();
    }

    /** The devices currently linked to the account (a copy; empty for an unknown account). */
    public synchronized Set<String> linkedDevices(String username) {
        return new LinkedHashSet<>(linked.getOrDefault(username, Set.of()));
    }

    /** Every data entry accepted so far, in the order received (a copy). */
    public synchronized List<DataEntry> receivedData() {
        return new ArrayList<>(received);
    }

    // ------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String user = "-";
        int status;
        String detail;
        try {
            String expectedMethod = switch (path) {
                case "/ai/ac/vf", "/ai/dt" -> "POST";
                case "/ai/dv/lk", "/ai/dv/ulk" -> "PUT";
                default -> throw new Status(404, "no such endpoint");
            };
            if (!expectedMethod.equals(method)) {
                throw new Status(405, "expected " + expectedMethod);
            }
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        charset(exchange)));
                user = body.getString("username");
                String password = body.getString("password");
                synchronized (this) {
                    boolean known = password.equals(passwords.get(user));
                    detail = switch (path) {
                        case "/ai/ac/vf" -> verify(known);
                        case "/ai/dv/lk" -> link(known, user, body.getJSONArray("devices"));
                        case "/ai/dt" -> deliver(known, user, body.getJSONArray("data"));
                        default -> unlink(known, user, body.getString("device"));
                    };
                }
            } catch (JSONException e) {
                throw new Status(400, "bad body: " + e.getMessage());
            }
            status = 200;
        } catch (Status s) {
            status = s.code;
            detail = s.getMessage();
        }

        System.out.printf("[edcs] %s %s user=%s -> %d (%s)%n", method, path, user, status, detail);
        byte[] answer = new JSONObject().put("status", status).toString()
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        boolean head = "HEAD".equals(method); // a HEAD answer has headers only
        exchange.sendResponseHeaders(status, head ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(answer);
            }
        }
    }

    /** The charset named by the request's Content-Type; ISO-8859-1 without one. */
    private static Charset charset(HttpExchange exchange) {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher matcher = CHARSET.matcher(contentType == null ? "" : contentType);
        return matcher.find() ? Charset.forName(matcher.group(1)) : StandardCharsets.ISO_8859_1;
    }

    /** Verification: 200 for a known account, 400 otherwise. */
    private String verify(boolean known) throws Status {
        if (!known) {
            throw new Status(400, "unknown account");
        }
        return "verified";
    }

    /** Linking: every listed device becomes linked to the account. */
    private String link(boolean known, String user, JSONArray devices) throws Status {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) {
            names.add(devices.getString(i)); // a non-string throws JSONException before any change
        }
        requireKnown(known);
        linked.computeIfAbsent(user, u -> new LinkedHashSet<>()).addAll(names);
        return "linked " + names;
    }

    /** Data: kept only if every entry's device is linked to the account, else 400 and none kept. */
    private String deliver(boolean known, String user, JSONArray data) throws Status {
        List<DataEntry> entries = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            entries.add(new DataEntry(user, item.getInt("id"), item.getString("device"),
                    item.getString("requestId"), item.getInt("method"), item.getString("dataType"),
                    item.getString("data"), item.getString("time")));
        }
        requireKnown(known);
        Set<String> devices = linked.getOrDefault(user, Set.of());
        for (DataEntry entry : entries) {
            if (!devices.contains(entry.device())) {
                throw new Status(400, "device not linked: " + entry.device());
            }
        }
        received.addAll(entries);
        return "kept " + entries.size() + " entries";
    }

    /** Unlinking: 404 for a device not linked to the account, else unlinked. */
    private String unlink(boolean known, String user, String device) throws Status {
        requireKnown(known);
        Set<String> devices = linked.get(user);
        if (devices == null || !devices.remove(device)) {
            throw new Status(404, "device not linked: " + device);
        }
        return "unlinked " + device;
    }

    private static void requireKnown(boolean known) throws Status {
        if (!known) {
            throw new Status(401, "unknown account");
        }
    }

    // ------------------------------------------------------------------------------------------

    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        List<String> accounts = new ArrayList<>();
        for (String arg : args) {
            if (arg.matches("--port=\\d+")) {
                port = Integer.parseInt(arg.substring("--port=".length()));
            } else if (arg.indexOf(':') > 0) {
                accounts.add(arg);
            } else {
                usage("unexpected argument: " + arg);
            }
        }
        if (accounts.isEmpty()) {
            usage("no account given");
        }
        EdcsServer server = start(port, accounts.toArray(String[]::new));
        // The server's dispatcher thread keeps the JVM running until it is killed.
        System.out.println("[edcs] EDCS stand-in listening on 127.0.0.1:" + server.port()
                + " with accounts " + server.passwords.keySet());
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: java stubs.edcs.EdcsServer [--port=N] user:password [user:password ...]");
        System.exit(2);
    }
}
