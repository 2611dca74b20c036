/*
 * Starts the program as its own JVM with the stub agent, the stub library path and a stub hosts
 * file, each start getting a fresh LOCALAPPDATA folder and a log file under target/start-test. One
 * per-class instance holds the main server process. startServer launches it and polls GET /login
 * until it answers 200, then the ordered tests check its lock and pid files, refuse invalid and
 * duplicate starts, and drive local commands through edc.lcmd. The order matters: test 4 changes
 * the admin password on that shared server, and test 5 must run last because it stops the server.
 */
package sw.programme.endecloudserver;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.util.FileSystemUtils;

/**
 * The start with the program started as its own process, as the README's start
 * command starts it: the Windows agent, the edcdtm stand-in library and a fresh LOCALAPPDATA folder
 * under target/start-test. One server runs for the start, single instance and local command tests;
 * SHUTDOWN_SERVICE stops it last.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(OrderAnnotation.class)
class StartTest {

    /**
     * Relative to the working directory; it holds every process's folder and its name.log file.
     */
    private static final Path ROOT = Paths.get("target", "start-test");
    private static final String BASE_URL = "http://127.0.0.1:18289";
    /**
     * Bounds each await loop; with 250 ms sleeps that is about 240 checks.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * With the PER_CLASS lifecycle these initializers run once, before startServer, so the server
     * starts on an emptied folder.
     */
    private final Path localAppData = freshFolder("server");
    private final Path dataDir = localAppData.resolve(Paths.get("ExampleVendor", "EnDeCloud"));
    /**
     * Null if start threw in startServer, which is why stopServer checks it.
     */
    private Process server;

    @BeforeAll
    void startServer() throws Exception {
        server = start(localAppData, "server",
                "--server.address=127.0.0.1", "--server.port=18289", "--fsvr-port=18290");
        await("the server answers GET /login", () -> {
            // Checking liveness on each poll makes a crashed start fail at once with its log
            // instead of waiting out the timeout.
            assertThat(server.isAlive()).as("server alive; log:\n%s", log("server")).isTrue();
            try {
                return get("/login").statusCode() == 200;
            } catch (IOException notYet) {
                // A refused connection means the port is not listening yet, so it counts as not
                // ready rather than as a failure.
                return false;
            }
        });
    }

    @AfterAll
    void stopServer() {
        if (server != null) {
            server.destroyForcibly();
        }
    }

    @Test
    @Order(1)
    void startWritesLockAndPidFilesAndStartsSpring() throws Exception {
        assertThat(dataDir.resolve("edc.lock")).exists();
        // The pid file, trimmed of its line end, must hold the pid of the process this test
        // launched.
        assertThat(Files.readString(dataDir.resolve("edc.pid")).trim()).isEqualTo(String.valueOf(server.pid()));
        assertThat(get("/login").statusCode()).isEqualTo(200);
    }

    @Test
    @Order(2)
    void invalidStartLogsAndExitsWithZero() throws Exception {
        // The starts have no arguments at all, a non-numeric port and an empty address.
        List<String[]> starts = List.of(new String[0],
                new String[] {"--server.address=127.0.0.1", "--server.port=abc", "--fsvr-port=18292"},
                new String[] {"--server.address=", "--server.port=18291", "--fsvr-port=18292"});
        List<Process> processes = new ArrayList<>();
        try {
            for (int i = 0; i < starts.size(); i++) {
                // Each start gets its own fresh folder, so the running server's lock cannot be
                // what ends it; all three start before any wait, so they run side by side.
                processes.add(start(freshFolder("invalid" + i), "invalid" + i, starts.get(i)));
            }
            for (int i = 0; i < starts.size(); i++) {
                assertThat(processes.get(i).waitFor(30, TimeUnit.SECONDS)).as("invalid%d ends", i).isTrue();
                assertThat(processes.get(i).exitValue()).isZero();
                // Exit code 0 together with "Invalid start" and no Spring startup line shows the
                // arguments were refused before the context began.
                assertThat(log("invalid" + i)).contains("Invalid start").doesNotContain("Starting CLEndecloudApplication");
            }
        } finally {
            // Kills any process still alive when an assertion fails early.
            processes.forEach(Process::destroyForcibly);
        }
    }

    @Test
    @Order(3)
    void secondStartWithTheSameDataFolderRefusesToRun() throws Exception {
        // This start shares the data folder but not the ports, so only the folder clash can stop
        // it.
        Process second = start(localAppData, "second",
                "--server.address=127.0.0.1", "--server.port=18291", "--fsvr-port=18292");
        try {
            assertThat(second.waitFor(30, TimeUnit.SECONDS)).as("second start ends").isTrue();
            assertThat(log("second")).contains("Application is running").doesNotContain("Starting CLEndecloudApplication");
            // The running server's pid is still in the file, so the refused start did not
            // overwrite it.
            assertThat(Files.readString(dataDir.resolve("edc.pid")).trim()).isEqualTo(String.valueOf(server.pid()));
            assertThat(get("/login").statusCode()).isEqualTo(200);
        } finally {
            second.destroyForcibly();
        }
    }

    @Test
    @Order(4)
    void resetAdminPasswordCommandRestoresTheDefaultPassword() throws Exception {
        HttpClient admin = newClient();
        assertThat(login(admin, "admin1234")).endsWith("/home");
        JSONObject change = new JSONObject().put("currentPassword", "admin1234")
                .put("newPassword", "changed5678").put("newPasswordConfirm", "changed5678");
        HttpResponse<String> changed = admin.send(HttpRequest.newBuilder(URI.create(BASE_URL + "/console/setting/user/credential"))
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(change.toString())).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(changed.statusCode()).as(changed.body()).isEqualTo(200);
        // A new client with the old password no longer reaches /home, proving the change took
        // effect before the command runs.
        assertThat(login(newClient(), "admin1234")).doesNotEndWith("/home");

        command("reset-1", "RESET_ADMIN_PASSWORD_TO_DEFAULT");

        assertThat(login(newClient(), "admin1234")).endsWith("/home");
    }

    @Test
    @Order(5)
    void shutdownServiceCommandStopsTheServer() throws Exception {
        command("shutdown-1", "SHUTDOWN_SERVICE");

        // The server must end within 30 s, and with exit code 0.
        assertThat(server.waitFor(30, TimeUnit.SECONDS)).as("server stops; log:\n%s", log("server")).isTrue();
        assertThat(server.exitValue()).isZero();
    }

    // Processes

    /** Starts the program with LOCALAPPDATA at localAppData; its output goes to target/start-test/name.log. */
    private static Process start(Path localAppData, String name, String... args) throws IOException {
        // The compiled main and test classes plus the dependency path read from classpath.txt,
        // joined with the platform separator.
        String classPath = String.join(File.pathSeparator, "target/classes", "target/test-classes",
                Files.readString(Paths.get("target", "stubs", "classpath.txt")).trim());
        // Uses the same JDK that runs the tests.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:target/stubs/windows-agent.jar", "-Djava.library.path=target/stubs",
                "-Djdk.net.hosts.file=stubs/edcs/hosts", "-cp", classPath, CLEndecloudApplication.class.getName()));
        command.addAll(List.of(args));
        // Merges stderr into stdout so one log holds both; log() reads it back for assertions.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ROOT.resolve(name + ".log").toFile());
        // This variable decides where the program puts its data folder, which dataDir mirrors.
        builder.environment().put("LOCALAPPDATA", localAppData.toAbsolutePath().toString());
        return builder.start();
    }

    private static Path freshFolder(String name) {
        try {
            Path folder = ROOT.resolve(name);
            // Removes what an earlier run left; a missing folder is not an error here.
            FileSystemUtils.deleteRecursively(folder);
            return Files.createDirectories(folder);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String log(String name) throws IOException {
        return Files.readString(ROOT.resolve(name + ".log"));
    }

    /** Writes edc.lcmd and waits for edc.lcmd.res to answer OK for it. */
    private void command(String batchId, String command) throws Exception {
        // Three lines: batch id, command name and the current time in milliseconds.
        Files.writeString(dataDir.resolve("edc.lcmd"), batchId + "\n" + command + "\n" + System.currentTimeMillis() + "\n");
        Path answer = dataDir.resolve("edc.lcmd.res");
        // The answer must be exactly batch id, command and OK, so a leftover answer from another
        // batch id never matches; reset-1 and shutdown-1 differ for that reason.
        await("edc.lcmd.res answers " + batchId, () -> Files.exists(answer)
                && Files.readAllLines(answer).equals(List.of(batchId, command, "OK")));
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + TIMEOUT.toNanos();
        while (!condition.call()) {
            // The deadline is checked only after a failed condition, so the condition is always
            // tried at least once; on expiry the failure names what was awaited.
            assertThat(System.nanoTime()).as("waiting for " + what).isLessThan(deadline);
            Thread.sleep(250);
        }
    }

    // HTTP

    private HttpResponse<String> get(String path) throws Exception {
        // Without this timeout a hung server would block the test past the await deadline.
        return http.send(HttpRequest.newBuilder(URI.create(BASE_URL + path)).timeout(Duration.ofSeconds(10)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static HttpClient newClient() {
        // The cookie manager keeps the session cookie from login for later requests such as the
        // credential PUT.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    /** Posts the login form as admin and answers where it redirects: /home on success. */
    private static String login(HttpClient client, String password) throws Exception {
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(BASE_URL + "/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=admin&password=" + password)).build(),
                HttpResponse.BodyHandlers.ofString());
        // An empty string when there is no redirect, which never ends with /home.
        return response.headers().firstValue("Location").orElse("");
    }
}
