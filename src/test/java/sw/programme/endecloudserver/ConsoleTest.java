/*
 * Drives the console's REST endpoints over real HTTP, as clients logged in as admin, manager or
 * viewer, or with no login at all, and checks the JSON each answer carries: a "data" field on
 * success, and "status" with either "error" or "message" on refusal. Clients are made once per
 * user and kept in a static map, so every test method of the class shares the same login sessions.
 * With the prepared data, the about call reports the licence as expired. Calls that change
 * devices, profiles, groups, blacklists, users or ADC uploads are expected to fail with the
 * licence message, while reads, unenrolling, file deletion and password changes still succeed. The
 * one test that changes shared state, the manager's password, puts it back before it ends.
 */
package sw.programme.endecloudserver;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import stubs.edcdtm.EdcdtmStandIn;
import sw.programme.endecloudserver.constant.GeneralDefines;

/**
 * The console's REST operations over HTTP with a login.
 */
class ConsoleTest extends ServerTestSupport {

    @Test
    void homeShowsUserNameAndRole() throws Exception {
        // Roles are rendered as numbers into fixed spans: 1 for the admin and 4 for the viewer, as
        // these checks expect.
        HttpResponse<String> response = send(as("admin"), "GET", "/home", null);
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).contains("<span id=\"username\">admin</span>", "<span id=\"userRole\">1</span>");
        // The root path serves the same page as /home.
        HttpResponse<String> root = send(as("viewer"), "GET", "/", null);
        assertThat(root.statusCode()).isEqualTo(200);
        assertThat(root.body()).contains("<span id=\"username\">viewer</span>", "<span id=\"userRole\">4</span>");
    }

    @Test
    void aboutGivesVersionServerUuidAndExpiredLicence() throws Exception {
        // Reads the server's own store file from DATA_DIR, so the expected server UUID and
        // creation time are exactly the values the server was started with.
        JSONObject store = new JSONObject(Files.readString(DATA_DIR.resolve(EdcdtmStandIn.STORE_FILE_NAME)));
        JSONObject about = data(send(as("admin"), "GET", "/console/about", null), 200);
        assertThat(about.getString("ver")).isEqualTo("1.0.0");
        assertThat(about.getString("suuid")).isEqualTo(store.getString("serverUuid")).isNotEmpty();
        // The expiry shown equals the store's creation time, formatted with this pattern in the
        // test JVM's default time zone, which agrees with "expired" being true below.
        assertThat(about.getString("exptm"))
                .isEqualTo(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(store.getLong("createTimeMillis"))));
        assertThat(about.getBoolean("expired")).isTrue();
        assertThat(about.getBoolean("trial")).isFalse();
        assertThat(about.getInt("mxds")).isZero();
        assertThat(about.getBoolean("senv")).isFalse();
        assertThat(about.getString("caiurl")).isEqualTo("https://ai.vendor.example/");
    }

    @Test
    void licenceFileIsRefusedAsInvalid() throws Exception {
        // No extra form fields are sent; the content is not a valid licence, so the upload is
        // answered 400 rather than accepted.
        HttpResponse<String> response = upload(as("admin"), "/console/license", "edc.lic", "LICENCE-DATA", Map.of());
        assertError(response, 400, "Invalid license. Please make sure that the license file is correct.");
    }

    @Test
    void deviceListShowsStoredDevices() throws Exception {
        // byId looks entries up by value, so these checks do not depend on the order of the list.
        JSONArray devices = dataArray(send(as("admin"), "GET", "/console/devices", null));
        JSONObject device1 = byId(devices, "id", 1);
        assertThat(device1.getString("sn")).isEqualTo("SN0001");
        assertThat(device1.getString("model")).isEqualTo(MODEL);
        assertThat(device1.getInt("pfid")).isEqualTo(1);
        assertThat(device1.getString("pfnm")).isEqualTo("Warehouse");
        assertThat(device1.getString("gpnm")).isEqualTo("Floor 1");
        // Stat 3 is the value that unenrolling produces, as the unenroll test below shows.
        assertThat(byId(devices, "id", 4).getInt("stat")).isEqualTo(3);
    }

    @Test
    void deviceSettingsMessageRebootAndFindNeedLicence() throws Exception {
        HttpClient admin = as("admin");
        // Each of the four calls must be refused with 403 and the licence message; none of them
        // needs a valid licence to be checked first.
        assertLicence(send(admin, "PUT", "/console/device/settings", new JSONObject().put("deviceId", "1").put("alias", "Dock")));
        assertLicence(send(admin, "POST", "/console/send/message", new JSONObject().put("message", "Hello").put("deviceIds", List.of(1))));
        assertLicence(send(admin, "POST", "/console/reboot/device", new JSONObject().put("deviceIds", List.of(1))));
        assertLicence(send(admin, "POST", "/console/find/device", new JSONObject().put("deviceIds", List.of(1))));
    }

    @Test
    void unenrollMarksDeviceUnenrolled() throws Exception {
        HttpClient manager = as("manager");
        // The manager can unenroll even while the licence is expired; success shows as 200 both in
        // the HTTP status and in the body's "status".
        HttpResponse<String> response = send(manager, "PUT", "/console/unenroll/device", new JSONObject().put("deviceIds", List.of(5)));
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(json(response).getInt("status")).isEqualTo(200);
        // Reads the device list again so that the change is confirmed as stored, not only
        // acknowledged.
        assertThat(byId(dataArray(send(manager, "GET", "/console/devices", null)), "id", 5).getInt("stat")).isEqualTo(3);
    }

    @Test
    void deviceDeletionNeedsLicence() throws Exception {
        assertLicence(send(as("admin"), "DELETE", "/console/device", new JSONObject().put("deviceIds", List.of(6))));
        // After the refusal, device 6 must still be listed with its serial number, so nothing was
        // deleted.
        assertThat(byId(dataArray(send(as("admin"), "GET", "/console/devices", null)), "id", 6).getString("sn")).isEqualTo("SN0006");
    }

    @Test
    void profilesDetailAndDeploymentAreListed() throws Exception {
        HttpClient admin = as("admin");
        // The profile list names the ADC file by id; the detail call names the revision of that
        // file.
        JSONObject profile = byId(dataArray(send(admin, "GET", "/console/profiles", null)), "id", 1);
        assertThat(profile.getString("name")).isEqualTo("Warehouse");
        assertThat(profile.getInt("adcFileId")).isEqualTo(1);

        JSONObject detail = data(send(admin, "GET", "/console/profile/detail/1", null), 200);
        assertThat(detail.getString("name")).isEqualTo("Warehouse");
        assertThat(detail.getInt("adcFileRevisionId")).isEqualTo(1);
        assertThat(detail.getJSONArray("apps").isEmpty()).isTrue();
        // A profile with no apps has an empty "apps" array and its agility settings turned off.
        assertThat(detail.getJSONObject("agilitySettings").getBoolean("enabled")).isFalse();

        // Device 6 has no deploy record: pending for the latest revision, not started.
        JSONObject row = byId(dataArray(send(admin, "GET", "/console/profile/1/deployment", null)), "did", 6);
        assertThat(row.getString("sn")).isEqualTo("SN0006");
        assertThat(row.getInt("pfrid")).isEqualTo(1);
        assertThat(row.getInt("stat")).isZero();
        // A progress of -1 goes with the not-started status 0 of a device that has no deploy
        // record.
        assertThat(row.getInt("pgs")).isEqualTo(-1);
    }

    @Test
    void profileSavingAndDeletionNeedLicence() throws Exception {
        HttpClient admin = as("admin");
        assertLicence(send(admin, "PUT", "/console/profile", new JSONObject().put("profileId", "1").put("profileName", "Dock")));
        // Deletion takes the profile id in the path and no body.
        assertLicence(send(admin, "DELETE", "/console/profile/1", null));
    }

    @Test
    void groupsAndTheirDevicesAreListed() throws Exception {
        HttpClient viewer = as("viewer");
        // Reads are allowed for the viewer role.
        JSONObject group = byId(dataArray(send(viewer, "GET", "/console/groups", null)), "id", 1);
        assertThat(group.getString("name")).isEqualTo("Floor 1");
        assertThat(group.getInt("deviceCount")).isEqualTo(1);
        // Only contains/doesNotContain is used here, so other ungrouped devices may also be
        // listed; device 1 belongs to group 1.
        assertThat(dataArray(send(viewer, "GET", "/console/nongroup/device/ids", null)).toList()).contains(4, 6).doesNotContain(1);
        // Group 1 holds device 1 and nothing else, so the exact list is checked.
        assertThat(dataArray(send(viewer, "GET", "/console/group/1/device/ids", null)).toList()).containsExactly(1);
    }

    @Test
    void groupSavingDeletionAndAssignmentNeedLicence() throws Exception {
        HttpClient admin = as("admin");
        // Creating, deleting and assigning groups are all refused by the licence.
        assertLicence(send(admin, "PUT", "/console/group", new JSONObject().put("groupId", 0).put("groupName", "Floor 2").put("deviceIds", List.of(6))));
        assertLicence(send(admin, "DELETE", "/console/group/1", null));
        assertLicence(send(admin, "PUT", "/console/group/profile/assignment", new JSONObject().put("profileId", 1).put("groupIds", List.of(1))));
    }

    @Test
    void filesAreListedAndUploadsNeedLicence() throws Exception {
        HttpClient admin = as("admin");
        // The ADC list reports each file's name and its type as "ADC".
        JSONObject adc = byId(dataArray(send(admin, "GET", "/console/adc/files", null)), "id", 1);
        assertThat(adc.getString("name")).isEqualTo(ADC_FILE_NAME);
        assertThat(adc.getString("type")).isEqualTo("ADC");
        // JSONArray.toList turns each entry into a Map, which is why the entries are cast before
        // reading "pkgId".
        assertThat(dataArray(send(admin, "GET", "/console/apk/files", null)).toList())
                .noneMatch(apk -> ((Map<?, ?>) apk).get("pkgId").equals(1));

        // An ADC upload with a description field is refused by the licence.
        assertLicence(upload(admin, "/console/adc/file", "new.adc", "adc content", Map.of("desc", "New")));
        // An invalid APK gets the APK validity error with 400, not the licence error, so the
        // content is rejected before any licence refusal.
        assertError(upload(admin, "/console/apk/file", "app.apk", "not an apk", Map.of("desc", "App")), 400,
                "The uploaded APK file is invalid. Please upload valid APK file.");
    }

    @Test
    void fileDeletionHonoursProfileLinks() throws Exception {
        HttpClient manager = as("manager");
        // File 2 is not linked to a profile, so the manager may delete it, and it then disappears
        // from the ADC list.
        HttpResponse<String> deleted = send(manager, "DELETE", "/console/file/2", null);
        assertThat(deleted.statusCode()).isEqualTo(200);
        assertThat(dataArray(send(manager, "GET", "/console/adc/files", null)).toList())
                .noneMatch(file -> ((Map<?, ?>) file).get("id").equals(2));
        // File 1 is the ADC file of profile 1, so its deletion is refused with 403.
        assertError(send(manager, "DELETE", "/console/file/1", null), 403,
                "The file cannot be deleted because it is linked to profiles.");
        // APK deletion uses its own path, and an unknown id is answered 400.
        assertError(send(manager, "DELETE", "/console/apk/99", null), 400, "App doesn't exist");
    }

    @Test
    void appPackagesAndBlacklistsAreListedAndChangesNeedLicence() throws Exception {
        HttpClient admin = as("admin");
        List<String> expected;
        // The expected list comes from the classpath resource /data/apkgs.txt, one
        // "appName,packageName" line per package, with blank lines dropped.
        try (var in = getClass().getResourceAsStream("/data/apkgs.txt")) {
            expected = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().filter(line -> !line.isBlank())
                    .collect(Collectors.toList());
        }
        List<String> apkgs = new ArrayList<>();
        dataArray(send(admin, "GET", "/console/app/general/apkgs", null)).forEach(o -> {
            JSONObject apkg = (JSONObject) o;
            // Each server entry is flattened into the same "appName,packageName" form as the
            // resource lines.
            apkgs.add(apkg.getString("appName") + "," + apkg.getString("packageName"));
        });
        // containsExactlyElementsOf also checks order and count, so the server must list the
        // packages in the file's order.
        assertThat(apkgs).containsExactlyElementsOf(expected);

        JSONObject blacklist = byId(dataArray(send(admin, "GET", "/console/app/blacklists", null)), "id", 1);
        assertThat(blacklist.getString("name")).isEqualTo("Games");
        JSONObject detail = data(send(admin, "GET", "/console/app/blacklist/detail/1", null), 200);
        assertThat(detail.getInt("type")).isEqualTo(1);
        // Blacklist 1 has type 1, and its first app is the package named here.
        assertThat(detail.getJSONArray("apps").getJSONObject(0).getString("packageName")).isEqualTo("com.example.game");

        // The ids and type of an app list are sent as strings.
        assertLicence(send(admin, "PUT", "/console/app/list", new JSONObject().put("appListId", "0").put("appListName", "Tools")
                .put("appListType", "1")));
        assertLicence(send(admin, "DELETE", "/console/app/blacklist/1", null));
    }

    @Test
    void usersAreListedForAdminAndChangesNeedLicence() throws Exception {
        HttpClient admin = as("admin");
        // The admin's own id is not fixed by the data, so the admin is found by name with
        // anyMatch.
        JSONArray users = dataArray(send(admin, "GET", "/console/users", null));
        assertThat(byId(users, "id", 2).getString("username")).isEqualTo("viewer");
        assertThat(byId(users, "id", 3).getInt("role")).isEqualTo(2);
        assertThat(users.toList()).anyMatch(user -> ((Map<?, ?>) user).get("username").equals("admin"));

        // Even a well-formed new user with matching passwords is refused by the licence.
        assertLicence(send(admin, "PUT", "/console/user", new JSONObject().put("userId", 0).put("username", "clerk")
                .put("password", "clerk1234").put("confirmPassword", "clerk1234").put("role", 4)));
        assertLicence(send(admin, "DELETE", "/console/user/3", null));
    }

    @Test
    void managerChangesOwnPasswordAndLogsInWithIt() throws Exception {
        HttpClient manager = as("manager");
        // The new password keeps the letters-and-digits form that the rule test below requires.
        HttpResponse<String> response = send(manager, "PUT", "/console/setting/user/credential", credential("manager1234", "manager5678", "manager5678"));
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(json(response).getString("message")).isEqualTo("OK");
        // client is expected to throw IllegalStateException when the login fails, so the old
        // password must now be rejected.
        assertThatThrownBy(() -> client("manager", "manager1234")).isInstanceOf(IllegalStateException.class);
        // Logging in with the new password proves that it was stored.
        HttpClient again = client("manager", "manager5678");
        // Back to the prepared password, for the other tests that log in as the manager.
        assertThat(send(again, "PUT", "/console/setting/user/credential", credential("manager5678", "manager1234", "manager1234"))
                .statusCode()).isEqualTo(200);
    }

    @Test
    void enrollmentQrCodeAndFileCarryTheEnrollment() throws Exception {
        HttpClient admin = as("admin");
        // The answer holds two paths, "file_url" and "qrcode_url", both served to the same
        // logged-in client.
        JSONObject urls = data(send(admin, "POST", "/console/enrollment/qrcode",
                new JSONObject().put("profileId", 1).put("wifiProvisioningEnabled", false)), 200);

        HttpResponse<String> file = send(admin, "GET", urls.getString("file_url"), null);
        assertThat(file.statusCode()).isEqualTo(200);
        // The enrollment file is sent as an attachment with a fixed file name.
        assertThat(file.headers().firstValue("Content-Disposition")).hasValue("attachment; filename=\"EnDeCloudEnrollment.json\"");
        JSONObject enrollment = json(file).getJSONObject("EnDeCloudEnrollment");
        assertThat(enrollment.getString("host")).isEqualTo("127.0.0.1");
        assertThat(enrollment.getInt("port")).isEqualTo(18189);
        assertThat(enrollment.getString("code")).isEqualTo("WH-0001");
        // The checksum is recomputed with the same helper from host, port (as a string) and
        // enrollment code, so a change in how the server builds it shows here.
        assertThat(enrollment.getString("checksum")).isEqualTo(EdcdtmStandIn.getEnrollBarcodeChecksum("127.0.0.1", "18189", "WH-0001"));
        // With Wi-Fi provisioning turned off, the field is present but empty.
        assertThat(enrollment.getString("wifi_provisioning")).isEmpty();

        // The image is fetched directly as bytes, since send reads bodies as strings; the relative
        // path needs BASE_URL in front.
        HttpResponse<byte[]> image = admin.send(HttpRequest.newBuilder(URI.create(BASE_URL + urls.getString("qrcode_url"))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertThat(image.statusCode()).isEqualTo(200);
        assertThat(image.headers().firstValue("Content-Type")).hasValue("image/png");
        // ZXing's hybrid binarizer turns the PNG into a bitmap for the QR reader.
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(image.body())))));
        // The QR code must carry exactly the same JSON text as the enrollment file.
        assertThat(new QRCodeReader().decode(bitmap).getText()).isEqualTo(file.body());
    }

    @Test
    void viewerIsRefusedAdminCallsAndNoLoginMeansNoConsole() throws Exception {
        HttpClient viewer = as("viewer");
        // The viewer role is refused with 403 for the user list and for agility account
        // verification.
        assertThat(send(viewer, "GET", "/console/users", null).statusCode()).isEqualTo(403);
        assertThat(send(viewer, "POST", "/console/agility/account/verification",
                new JSONObject().put("username", "agility").put("password", "agility1234")).statusCode()).isEqualTo(403);

        // A client without a login is not refused with a status code; it is redirected with 302 to
        // the login page.
        HttpResponse<String> anonymous = send(as(null), "GET", "/console/devices", null);
        assertThat(anonymous.statusCode()).isEqualTo(302);
        assertThat(anonymous.headers().firstValue("Location")).hasValueSatisfying(location -> assertThat(location).endsWith("/login"));
    }

    @Test
    void errorViewShowsTheStatus() throws Exception {
        // The error view can be reached without a login, and it shows the status of its own
        // answer, here 200.
        HttpResponse<String> errors = send(as(null), "GET", "/errors", null);
        assertThat(errors.statusCode()).isEqualTo(200);
        assertThat(errors.body()).contains("<span id=\"status\">200</span>");
        // An unknown path is answered 404 by the same view.
        HttpResponse<String> unknown = send(as("admin"), "GET", "/no/such/page", null);
        assertThat(unknown.statusCode()).isEqualTo(404);
        assertThat(unknown.body()).contains("<span id=\"status\">404</span>");
    }

    // Rules and error paths

    @Test
    void credentialChangeRefusesWrongCurrentMismatchWeakAndEmpty() throws Exception {
        HttpClient viewer = as("viewer");
        String path = "/console/setting/user/credential";
        // A wrong current password is answered 403; the other refusals below are 400.
        assertError(send(viewer, "PUT", path, credential("wrong1234", "viewer5678", "viewer5678")), 403,
                "Fail to change password. Current password is not correct.");
        assertError(send(viewer, "PUT", path, credential("viewer1234", "viewer5678", "viewer8765")), 400,
                "Fail to change password. New password confirmation does not match.");
        // Reusing the current password is refused even though the new password and its
        // confirmation match.
        assertError(send(viewer, "PUT", path, credential("viewer1234", "viewer1234", "viewer1234")), 400,
                "Fail to change password. New password equals to current password.");
        // "onlyletters" has no digit, so it fails the password rule, while "viewer5678" is
        // accepted elsewhere.
        assertError(send(viewer, "PUT", path, credential("viewer1234", "onlyletters", "onlyletters")), 400,
                "Fail to change password. New password does not meet password requirement.");
        // Empty passwords get the plain BAD_REQUEST body with no "error" text, unlike the refusals
        // above.
        assertPlainBadRequest(send(viewer, "PUT", path, credential("viewer1234", "", "")));
    }

    @Test
    void emptyFieldsAreRefused() throws Exception {
        HttpClient admin = as("admin");
        // A message made only of spaces counts as empty.
        assertPlainBadRequest(send(admin, "POST", "/console/send/message", new JSONObject().put("message", "  ").put("deviceIds", List.of(1))));
        // A body with no fields at all is refused before the licence is checked, since the answer
        // is 400, not 403.
        assertPlainBadRequest(send(admin, "PUT", "/console/device/settings", new JSONObject()));
        assertPlainBadRequest(send(admin, "PUT", "/console/unenroll/device", new JSONObject().put("deviceIds", List.of())));
        // A licence file holding only a line break counts as empty, unlike the non-empty invalid
        // licence, which gets its own message.
        assertPlainBadRequest(upload(admin, "/console/license", "edc.lic", "\n", Map.of()));
        // With Wi-Fi provisioning turned on, a blank SSID is refused.
        assertPlainBadRequest(send(admin, "POST", "/console/enrollment/qrcode",
                new JSONObject().put("profileId", 1).put("wifiProvisioningEnabled", true).put("wifiSSID", " ")));
        // Only the status is checked for a query value that cannot be read.
        assertThat(send(admin, "GET", "/console/enrollment/file?q=garbage", null).statusCode()).isEqualTo(400);
    }

    @Test
    void unknownTypesAndIdsAreRefused() throws Exception {
        HttpClient admin = as("admin");
        // The file type in the path must be one the server knows; anything else gets the "Invalid
        // file type" error.
        assertError(send(admin, "GET", "/console/unknown/files", null), 400, "Invalid file type");
        // A profile id that is not a number gets the plain BAD_REQUEST body.
        assertPlainBadRequest(send(admin, "GET", "/console/profile/detail/abc", null));
        // An unknown profile has no detail: the controller answers it as a server error.
        HttpResponse<String> noDetail = send(admin, "GET", "/console/profile/detail/99", null);
        assertThat(noDetail.statusCode()).isEqualTo(500);
        assertThat(json(noDetail).getString("message")).isEqualTo("INTERNAL_SERVER_ERROR");
        // Unlike the detail call, the deployment call for an unknown profile is answered 400 with
        // a message.
        assertError(send(admin, "GET", "/console/profile/99/deployment", null), 400, "Profile doesn't exist");
        assertError(send(admin, "DELETE", "/console/file/99", null), 400, "File doesn't exist");
        // User id 0 is refused with the plain BAD_REQUEST body.
        assertPlainBadRequest(send(admin, "DELETE", "/console/user/0", null));
    }

    // Helpers

    private static final Map<String, HttpClient> CLIENTS = new HashMap<>();

    /**
     * One client per user (null: no login) for the whole class: every HttpClient keeps threads of
     * its own, and FileService counts the JVM's threads into the file service's water level.
     */
    private static synchronized HttpClient as(String user) throws Exception {
        // The client is made on first use with the password "<user>1234", for example
        // "viewer1234", and is kept for later tests.
        HttpClient client = CLIENTS.get(user);
        if (client == null) {
            client = user == null ? client(null, null) : client(user, user + "1234");
            CLIENTS.put(user, client);
        }
        return client;
    }

    /**
     * Builds the body of the credential change: the current password, then the new one and its
     * confirmation.
     */
    private static JSONObject credential(String current, String password, String confirmation) {
        return new JSONObject().put("currentPassword", current).put("newPassword", password).put("newPasswordConfirm", confirmation);
    }

    /** The data object of a response with the given status. */
    private static JSONObject data(HttpResponse<String> response, int status) {
        // The response body is attached as the assertion's description, so a wrong status shows
        // the server's message.
        assertThat(response.statusCode()).as(response.body()).isEqualTo(status);
        return json(response).getJSONObject("data");
    }

    /**
     * Same check as data, but the list calls are always expected to answer 200 and carry an array.
     */
    private static JSONArray dataArray(HttpResponse<String> response) {
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return json(response).getJSONArray("data");
    }

    /**
     * Linear search returning the first entry whose numeric field equals id; getInt throws if an
     * entry lacks the key, and the AssertionError lists the whole array when nothing matches.
     */
    private static JSONObject byId(JSONArray array, String key, int id) {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getInt(key) == id) {
                return array.getJSONObject(i);
            }
        }
        throw new AssertionError("No entry with " + key + " " + id + " in " + array);
    }

    /**
     * The status must appear both as the HTTP status and in the body's "status", and the "error"
     * text must match exactly.
     */
    private static void assertError(HttpResponse<String> response, int status, String error) {
        assertThat(response.statusCode()).as(response.body()).isEqualTo(status);
        assertThat(json(response).getInt("status")).isEqualTo(status);
        assertThat(json(response).getString("error")).isEqualTo(error);
    }

    private static void assertLicence(HttpResponse<String> response) {
        // Every licence refusal is a 403 with the shared message from GeneralDefines.
        assertError(response, 403, GeneralDefines.LICENSE_EXPIRED_ERROR_MESSAGE);
    }

    private static void assertPlainBadRequest(HttpResponse<String> response) {
        assertThat(response.statusCode()).as(response.body()).isEqualTo(400);
        // JSONObject.similar compares the whole object, so the body must hold exactly these two
        // keys; an added "error" field would fail the check.
        assertThat(json(response).similar(new JSONObject().put("status", 400).put("message", "BAD_REQUEST"))).isTrue();
    }

    /** PUTs a multipart form with the file part "file" and the given text fields. */
    private static HttpResponse<String> upload(HttpClient client, String path, String fileName, String content,
            Map<String, String> fields) throws Exception {
        // The nanosecond clock makes the boundary differ between calls, so it is unlikely to occur
        // inside the content.
        String boundary = "----ConsoleTest" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Text fields are written first, each as its own part ending in CRLF.
        for (Map.Entry<String, String> field : fields.entrySet()) {
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                    + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The file part always has the field name "file" and is followed by the closing boundary,
        // marked with the trailing "--".
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // The boundary must be given in the Content-Type header for the server to split the parts;
        // the body is sent as the bytes built above.
        return client.send(HttpRequest.newBuilder(URI.create(BASE_URL + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    }
}
