package stubs.edcdtm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ObjIntConsumer;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import sw.programme.endecloudserver.model.*;
import sw.programme.endecloudserver.type.*;

/**
 * STAND-IN for the maker's native data library {@code edcdtm}, which is not available here. This
 * is not the real library and knows nothing of its internals: it only does what the server's own
 * code needs from it (see README.md).
 *
 * <p>libedcdtm-x64.so (stubs/edcdtm/edcdtm.c) forwards every native method of
 * EnDeCloudDataManager to the public static method of the same name and JNI descriptor here.
 * All store access is synchronized on this class (some natives are called straight from request
 * threads, not through the manager's executor).
 *
 * <h2>Licence</h2>
 * The stand-in holds no licence and can verify none. updateLicense answers 1001 (blank) or 1014
 * (anything else); the licence-gated operations (enrollDevice, enrollDeviceV2, getDeviceCheck,
 * getRemoteControlFeatureCheck, updateDeviceSettings, updateProfileV2, deleteProfile, uploadFile,
 * uploadApkFile, saveGroup, deleteGroup, assignProfile, saveUser, deleteUser, saveAppList,
 * deleteAppList) always answer 1015 (LICENSE_EXPIRED) and do nothing else. Nothing lets them pass.
 *
 * <h2>Store: {@code <dataDir>/edcdtm-store.json}</h2>
 * One JSON object, read at initialize and rewritten after each change. Devices, profiles, files,
 * groups, app lists, deploy records and further users are otherwise made only by licensed
 * operations, so a test writes them into this file before the server starts. Every key may be
 * left out (defaults in brackets). Times are epoch milliseconds.
 * <pre>
 * {
 *   "serverUuid": "…", "jwtSecret": "…", "createTimeMillis": 1700000000000,  [made at first start]
 *   "devices": [ { "id": 1, "serialNumber": "SN0001", "model": "RS35",
 *       "osName": "Android", "osVersion": "11", "osCustomBuild": "", "agentVersion": "2.0.1",
 *       "batteryCapacity": 80, "wifiSignal": -55,
 *       "status": 2,                 [2 ENROLLED; DeviceStatus ids: 0 DISCONNECTED, 1 CONNECTED, 3 UNENROLLED]
 *       "profileId": 1,
 *       "createTimeMillis": 1700000000000, "updateTimeMillis": 1700000000000,  [update = create]
 *       "checksum": "…",             [""; must be getDeviceChecksum(serialNumber, model, createTimeMillis),
 *                                     else the schedulers treat the device as invalid and delete it]
 *       "ip": "", "featureSupport": 0, "alias": "" } ],   [featureSupport bit 0: remote control]
 *   "profiles": [ { "id": 1, "name": "Warehouse",
 *       "status": 1,                 [1 CONFIGURED; 0 NOT_CONFIGURED]
 *       "code": "WH-0001",           ["P" + id; the enrollment code]
 *       "version": "1", "revisionId": 1,   ["1"; the profile id; the latest revision]
 *       "adcFileId": 1, "adcFileRevisionId": 1,            [0 = none]
 *       "apps": [ { "packageId": 2, "apkRevisionId": 3, "permissionsGranted": true } ],
 *       "appListIds": [ 1 ], "agilityEnabled": false, "updateTimeMillis": 0 } ],
 *   "files": [ { "id": 1, "name": "settings.adc", "type": 1,   [FileType: 1 ADC, 2 APK]
 *       "revisions": [ { "id": 1, "version": "1", "description": "", "updateTimeMillis": 0 } ] },
 *     { "id": 2, "name": "app.apk", "type": 2, "packageName": "com.example.app", "appName": "Example",
 *       "revisions": [ { "id": 3, "version": "1.0", "versionCode": 1, "description": "" } ] } ],
 *       [an APK file is also the "package" (packageId = file id, apkRevisionId = revision id);
 *        revision ids are unique over all files; the content is upload/&lt;type&gt;/&lt;id&gt;/&lt;revision id&gt;/&lt;sha256hex(name)&gt;]
 *   "groups": [ { "id": 1, "name": "Floor 1", "deviceIds": [ 1 ], "updateTimeMillis": 0 } ],
 *   "appLists": [ { "id": 1, "name": "Games", "type": 1,     [1 BLACKLIST]
 *       "apps": [ { "appName": "Game", "packageName": "com.example.game" } ], "updateTimeMillis": 0 } ],
 *   "deployRecords": [ { "id": 1, "deviceId": 1, "profileRevisionId": 1, "status": 4, "progress": 100,
 *       "updateId": "", "updateTimeMillis": 0 } ],            [one per device; DeploymentStatus ids]
 *   "users": [ { "id": 1, "username": "admin", "password": "&lt;encodePassword(…)&gt;", "role": 1,
 *       "updateTimeMillis": 0 } ],                             [role: UserRole 1 ADMIN, 2 MANAGER, 4 VIEWER (default)]
 *   "agility": { "username": "", "password": "", "verified": false, "valid": false,
 *       "data": [ { "id": 1, "serialNumber": "SN0001", "model": "RS35", "requestId": "42", "method": 1,
 *                   "dataType": "", "data": "", "time": "", "delivered": false } ],
 *       "linkedDevices": [ "SN0001/RS35" ] }                  [device string: serialNumber + "/" + model]
 * }
 * </pre>
 * First initialize also makes the user {@code admin} / {@code admin1234} (role ADMIN) if there is
 * no user "admin", and the {@code tmp} and {@code upload} folders. Passwords are stored as
 * {@code salt$sha256hex(salt + password)}; a new password must have at least 8 characters with at
 * least one letter and one digit.
 *
 * <h2>Local command file: {@code <dataDir>/edc.lcmd}</h2>
 * Three lines: batch id, command name (LocalCommand, e.g. RESET_ADMIN_PASSWORD_TO_DEFAULT or
 * SHUTDOWN_SERVICE), time in epoch milliseconds. Its checksum is the SHA-256 hex of the file's
 * bytes (LocalCommandService runs a command once per distinct checksum). The answer is written to
 * {@code edc.lcmd.res} beside it, three lines: batch id, command name, status (OK / SYSTEM_ERROR).
 */
public final class EdcdtmStandIn {

    public static final String STORE_FILE_NAME = "edcdtm-store.json";
    public static final String LOCAL_COMMAND_FILE_NAME = "edc.lcmd";
    public static final String LOCAL_COMMAND_RESPONSE_FILE_NAME = "edc.lcmd.res";
    public static final String DEFAULT_ADMIN_USERNAME = "admin";
    public static final String DEFAULT_ADMIN_PASSWORD = "admin1234";

    private static final String MAIN_CLASS_NAME = "sw.programme.endecloudserver.CLEndecloudApplication";

    /** Plain mapper: request bodies, tokens, query data. */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Store mapper: unknown keys are ignored and explicit nulls keep the field's default. */
    private static final ObjectMapper STORE_JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setDefaultSetterInfo(JsonSetter.Value.forValueNulls(Nulls.SKIP));

    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Set by initialize; null before. Guarded by the class lock. */
    private static Path dataDir;
    private static Store store;

    private EdcdtmStandIn() {
    }

    // ------------------------------------------------------------------------------------------
    // Store format (see the class comment)

    static class Store {
        public String serverUuid = "", jwtSecret = "";
        public long createTimeMillis;
        public List<StoredDevice> devices = new ArrayList<>();
        public List<StoredProfile> profiles = new ArrayList<>();
        public List<StoredFile> files = new ArrayList<>();
        public List<StoredGroup> groups = new ArrayList<>();
        public List<StoredAppList> appLists = new ArrayList<>();
        public List<StoredDeployRecord> deployRecords = new ArrayList<>();
        public List<StoredUser> users = new ArrayList<>();
        public StoredAgility agility = new StoredAgility();
    }

    static class StoredDevice {
        public int id;
        public String serialNumber = "", model = "";
        public String osName = "", osVersion = "", osCustomBuild = "", agentVersion = "";
        public int batteryCapacity, wifiSignal;
        public int status = DeviceStatus.ENROLLED.getId();
        public int profileId;
        public long createTimeMillis, updateTimeMillis;
        public String checksum = "", ip = "";
        public long featureSupport;
        public String alias = "";
    }

    static class StoredProfile {
        public int id;
        public String name = "";
        public int status = ProfileStatus.CONFIGURED.getId();
        public String code = "", version = "1";
        public int revisionId, adcFileId, adcFileRevisionId;
        public List<StoredProfileApp> apps = new ArrayList<>();
        public List<Integer> appListIds = new ArrayList<>();
        public boolean agilityEnabled;
        public long updateTimeMillis;
    }

    static class StoredProfileApp {
        public int packageId, apkRevisionId;
        public boolean permissionsGranted = true;
    }

    static class StoredFile {
        public int id;
        public String name = "";
        public int type = FileType.ADC.getId();
        public String packageName = "", appName = ""; // APK only
        public List<StoredRevision> revisions = new ArrayList<>();
    }

    static class StoredRevision {
        public int id;
        public String version = "";
        public int versionCode;
        public String description = "";
        public long updateTimeMillis;
    }

    static class StoredGroup {
        public int id;
        public String name = "";
        public List<Integer> deviceIds = new ArrayList<>();
        public long updateTimeMillis;
    }

    static class StoredAppList {
        public int id;
        public String name = "";
        public int type = AppListType.BLACKLIST.getId();
        public List<StoredAppListApp> apps = new ArrayList<>();
        public long updateTimeMillis;
    }

    static class StoredAppListApp {
        public String appName = "", packageName = "";
    }

    static class StoredDeployRecord {
        public int id, deviceId, profileRevisionId;
        public int status = DeploymentStatus.PENDING.getId();
        public int progress;
        public String updateId = "";
        public long updateTimeMillis;
    }

    static class StoredUser {
        public int id;
        public String username = "", password = "";
        public int role = UserRole.VIEWER.getId();
        public long updateTimeMillis;
    }

    static class StoredAgility {
        public String username = "", password = "";
        public boolean verified, valid;
        public List<StoredAgilityData> data = new ArrayList<>();
        public List<String> linkedDevices = new ArrayList<>();
    }

    static class StoredAgilityData {
        public int id;
        public String serialNumber = "", model = "", requestId = "";
        public int method;
        public String dataType = "", data = "", time = "";
        public boolean delivered;
    }

    // ------------------------------------------------------------------------------------------
    // Checks, tokens, passwords (no store needed unless said)

    /** The record checksum a stored device carries. */
    public static String getDeviceChecksum(String serialNumber, String model, long createTimeMillis) {
        return sha256Joined(serialNumber, model, String.valueOf(createTimeMillis));
    }

    /** Called as (server address, server.port property as given, profile code). */
    public static String getEnrollBarcodeChecksum(String host, String port, String profileCode) {
        return sha256Joined(host, port, profileCode);
    }

    /** What a device sends to /device/token: called as (sn, model, profile id). */
    public static String getDeviceTokenRequestingChecksum(String serialNumber, String model, int profileId) {
        return sha256Joined(serialNumber, model, String.valueOf(profileId));
    }

    /** HS256 JWT with payload {iss, sub: sn, mod: model, pfid: profile id as a string}. */
    public static synchronized String getDeviceToken(String issuer, String serialNumber, String model, int profileId) {
        ObjectNode header = JSON.createObjectNode().put("alg", "HS256").put("typ", "JWT");
        ObjectNode payload = JSON.createObjectNode()
                .put("iss", issuer)
                .put("sub", serialNumber)
                .put("mod", model)
                .put("pfid", String.valueOf(profileId));
        String signingInput = base64Url(header.toString()) + "." + base64Url(payload.toString());
        return signingInput + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(hmac(signingInput));
    }

    /** True for a three-part HS256 token whose signature was made with this store's secret. */
    public static synchronized boolean isDeviceTokenValid(String token) {
        try {
            if (token == null || store == null) {
                return false;
            }
            String[] parts = token.split("\\.", -1);
            if (parts.length != 3) {
                return false;
            }
            Base64.Decoder decoder = Base64.getUrlDecoder();
            JsonNode header = JSON.readTree(decoder.decode(parts[0]));
            JsonNode payload = JSON.readTree(decoder.decode(parts[1]));
            if (header == null || !header.isObject() || !"HS256".equals(header.path("alg").asText())
                    || payload == null || !payload.isObject()) {
                return false;
            }
            return MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]), decoder.decode(parts[2]));
        } catch (Exception e) {
            return false;
        }
    }

    /** "salt$sha256hex(salt + password)" with a random salt. */
    public static String encodePassword(String password) {
        if (password == null) {
            return null;
        }
        byte[] saltBytes = new byte[16];
        RANDOM.nextBytes(saltBytes);
        String salt = Hex.encodeHexString(saltBytes);
        return salt + "$" + DigestUtils.sha256Hex(salt + password);
    }

    public static boolean validatePassword(String password, String encodedPassword) {
        if (password == null || encodedPassword == null) {
            return false;
        }
        int separator = encodedPassword.indexOf('$');
        if (separator < 0) {
            return false;
        }
        String salt = encodedPassword.substring(0, separator);
        byte[] expected = DigestUtils.sha256Hex(salt + password).getBytes(StandardCharsets.UTF_8);
        byte[] actual = encodedPassword.substring(separator + 1).getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(expected, actual);
    }

    /** The query value of the enrollment QR/file URLs: base64url (no padding) of a small JSON. */
    public static String getEnrollmentBarcodeQueryDataValue(String host, int port, int profileId,
            boolean wifiProvisioningEnabled, String wifiSSID, String wifiSecurityType, String wifiPassword) {
        // The keys are those EnrollmentBarcodeQueryData binds, so decoding is a plain Jackson read.
        ObjectNode data = JSON.createObjectNode()
                .put("host", host)
                .put("port", port)
                .put("pfid", profileId)
                .put("wfpvs", wifiProvisioningEnabled)
                .put("wfssid", wifiSSID)
                .put("wfsct", wifiSecurityType)
                .put("wfpsw", wifiPassword);
        return base64Url(data.toString());
    }

    /** Decodes getEnrollmentBarcodeQueryDataValue's output; null for anything else. */
    public static EnrollmentBarcodeQueryData getEnrollmentBarcodeQueryData(String value) {
        try {
            if (value == null || value.isEmpty()) {
                return null;
            }
            JsonNode node = JSON.readTree(Base64.getUrlDecoder().decode(value));
            if (node == null || !node.isObject()) {
                return null;
            }
            return JSON.treeToValue(node, EnrollmentBarcodeQueryData.class);
        } catch (Exception e) {
            return null;
        }
    }

    /** Called as (ssid, security type, password): the Wi-Fi data put into the enrollment file. */
    public static String getWifiProvisioningData(String ssid, String securityType, String password) {
        return JSON.createObjectNode()
                .put("ssid", ssid)
                .put("securityType", securityType)
                .put("password", password)
                .toString();
    }

    // ------------------------------------------------------------------------------------------
    // Start and local commands

    /** Code 0: no process of this server runs; 1: pids of those that do (this one included). */
    public static ProcessCheckingResult checkMainServiceProcess() {
        ProcessCheckingResult result = new ProcessCheckingResult();
        try {
            int[] pids = ProcessHandle.allProcesses()
                    .filter(process -> commandLine(process).contains(MAIN_CLASS_NAME))
                    .mapToInt(process -> (int) process.pid())
                    .toArray();
            result.setCode(pids.length == 0 ? 0 : 1);
            result.setPids(pids);
        } catch (Exception e) {
            result.setCode(ErrorCode.SYSTEM_ERROR);
        }
        return result;
    }

    /** The whole command line: Linux gives ProcessHandle only its first 4096 bytes. */
    private static String commandLine(ProcessHandle process) {
        try {
            return new String(Files.readAllBytes(Paths.get("/proc", String.valueOf(process.pid()), "cmdline")),
                    StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return process.info().commandLine().orElse("");
        }
    }

    /** Loads the store from dataDirPath (or makes it) and prepares the data folder. */
    public static synchronized boolean initialize(String dataDirPath) {
        try {
            Path dir = Paths.get(dataDirPath);
            Files.createDirectories(dir.resolve("tmp"));
            Files.createDirectories(dir.resolve("upload"));
            Path storeFile = dir.resolve(STORE_FILE_NAME);
            Store loaded = Files.exists(storeFile)
                    ? STORE_JSON.readValue(storeFile.toFile(), Store.class)
                    : new Store();

            if (loaded.serverUuid.isEmpty()) {
                loaded.serverUuid = UUID.randomUUID().toString();
            }
            if (loaded.jwtSecret.isEmpty()) {
                byte[] secret = new byte[32];
                RANDOM.nextBytes(secret);
                loaded.jwtSecret = Hex.encodeHexString(secret);
            }
            if (loaded.createTimeMillis <= 0) {
                loaded.createTimeMillis = System.currentTimeMillis();
            }
            // Defaults that depend on other fields of a hand-written record
            for (StoredDevice device : loaded.devices) {
                if (device.updateTimeMillis <= 0) {
                    device.updateTimeMillis = device.createTimeMillis;
                }
            }
            for (StoredProfile profile : loaded.profiles) {
                if (profile.code.isEmpty()) {
                    profile.code = "P" + profile.id;
                }
                if (profile.revisionId <= 0) {
                    profile.revisionId = profile.id;
                }
            }
            if (loaded.users.stream().noneMatch(user -> user.username.equals(DEFAULT_ADMIN_USERNAME))) {
                StoredUser admin = new StoredUser();
                admin.id = nextId(loaded.users, user -> user.id);
                admin.username = DEFAULT_ADMIN_USERNAME;
                admin.password = encodePassword(DEFAULT_ADMIN_PASSWORD);
                admin.role = UserRole.ADMIN.getId();
                admin.updateTimeMillis = System.currentTimeMillis();
                loaded.users.add(admin);
            }

            dataDir = dir;
            store = loaded;
            save();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Reads edc.lcmd (three lines: batch id, command, time millis); null if absent or unreadable. */
    public static synchronized LocalCommandData getLocalCommandData() {
        try {
            if (dataDir == null) {
                return null;
            }
            Path file = dataDir.resolve(LOCAL_COMMAND_FILE_NAME);
            if (!Files.isRegularFile(file)) {
                return null;
            }
            byte[] content = Files.readAllBytes(file);
            String[] lines = new String(content, StandardCharsets.UTF_8).split("\\R");
            // All three lines are required, so a file caught half-written is not taken.
            if (lines.length < 3 || lines[0].trim().isEmpty() || lines[1].trim().isEmpty()) {
                return null;
            }
            long timeMillis = Long.parseLong(lines[2].trim());
            return new LocalCommandData(lines[0].trim(), lines[1].trim(), timeMillis, DigestUtils.sha256Hex(content));
        } catch (Exception e) {
            return null;
        }
    }

    /** Called as (batch id, command, status): writes edc.lcmd.res beside the command file. */
    public static synchronized int setLocalCommandResponse(String batchId, String command, String status) {
        if (dataDir == null) {
            return ErrorCode.SYSTEM_ERROR;
        }
        try {
            String answer = batchId + System.lineSeparator() + command + System.lineSeparator() + status
                    + System.lineSeparator();
            Files.write(dataDir.resolve(LOCAL_COMMAND_RESPONSE_FILE_NAME), answer.getBytes(StandardCharsets.UTF_8));
            return 0;
        } catch (IOException e) {
            return ErrorCode.SYSTEM_ERROR;
        }
    }

    public static synchronized int resetAdminPasswordToDefault() {
        Store s = store();
        StoredUser admin = findUser(DEFAULT_ADMIN_USERNAME);
        if (admin == null) {
            admin = new StoredUser();
            admin.id = nextId(s.users, user -> user.id);
            admin.username = DEFAULT_ADMIN_USERNAME;
            admin.role = UserRole.ADMIN.getId();
            s.users.add(admin);
        }
        admin.password = encodePassword(DEFAULT_ADMIN_PASSWORD);
        admin.updateTimeMillis = System.currentTimeMillis();
        save();
        return 0;
    }

    // ------------------------------------------------------------------------------------------
    // Licence: none is held and none can be verified, so the gate never opens.

    public static int updateLicense(String licenseData) {
        return isBlank(licenseData) ? ErrorCode.INVALID_REQUEST_PARAMETER : ErrorCode.INVALID_LICENSE_DATA;
    }

    /** Expired at the store's creation, no devices allowed, not a trial. */
    public static synchronized LicenseInfo getLicenseInfo() {
        Store s = store();
        return new LicenseInfo(s.serverUuid, 0, new Date(s.createTimeMillis), false);
    }

    // The licence-gated operations: each answers LICENSE_EXPIRED and does nothing else.

    /** A licence-gated operation's result: LICENSE_EXPIRED and nothing else. */
    private static <T> T refused(T result, ObjIntConsumer<T> setCode) {
        setCode.accept(result, ErrorCode.LICENSE_EXPIRED);
        return result;
    }

    public static DeviceEnrollmentResult enrollDevice(String code, String serialNumber, String model, String osName,
            String osVersion, String osCustomBuild, String agentVersion, String checksum) {
        return refused(new DeviceEnrollmentResult(), DeviceEnrollmentResult::setCode);
    }

    public static DeviceEnrollmentResult enrollDeviceV2(Map<String, String> data) {
        return refused(new DeviceEnrollmentResult(), DeviceEnrollmentResult::setCode);
    }

    public static DeviceCheckGettingResult getDeviceCheck(String serialNumber, String model) {
        return refused(new DeviceCheckGettingResult(), DeviceCheckGettingResult::setCode);
    }

    public static FeatureCheckGettingResult getRemoteControlFeatureCheck(String serialNumber, String model) {
        return refused(new FeatureCheckGettingResult(), FeatureCheckGettingResult::setCode);
    }

    public static DeviceSettingsUpdateResult updateDeviceSettings(Map<String, String> data) {
        return refused(new DeviceSettingsUpdateResult(), DeviceSettingsUpdateResult::setCode);
    }

    public static ProfileUpdateResult updateProfileV2(Map<String, String> data) {
        return refused(new ProfileUpdateResult(), ProfileUpdateResult::setCode);
    }

    public static int deleteProfile(int profileId) {
        return ErrorCode.LICENSE_EXPIRED;
    }

    public static int uploadFile(int fileTypeId, String fileName, String tmpFileName, String description) {
        return ErrorCode.LICENSE_EXPIRED;
    }

    public static int uploadApkFile(String fileName, String tmpFileName, String description, String appName,
            String packageName, String version, int versionCode) {
        return ErrorCode.LICENSE_EXPIRED;
    }

    public static GroupSavingResult saveGroup(int groupId, String groupName, int[] deviceIds) {
        return refused(new GroupSavingResult(), GroupSavingResult::setCode);
    }

    public static int deleteGroup(int groupId) {
        return ErrorCode.LICENSE_EXPIRED;
    }

    public static int assignProfile(int profileId, int[] groupIds) {
        return ErrorCode.LICENSE_EXPIRED;
    }

    public static int saveUser(int userId, String username, String password, String passwordConfirm, int roleId) {
        return ErrorCode.LICENSE_EXPIRED;
    }

    public static int deleteUser(int userId) {
        return ErrorCode.LICENSE_EXPIRED;
    }

    public static AppListSavingResult saveAppList(Map<String, String> data) {
        return refused(new AppListSavingResult(), AppListSavingResult::setCode);
    }

    public static int deleteAppList(int appListId, int type) {
        return ErrorCode.LICENSE_EXPIRED;
    }

    // ------------------------------------------------------------------------------------------
    // Devices

    public static synchronized List<Device> getAllDevices() {
        return store().devices.stream().map(EdcdtmStandIn::toDevice).collect(Collectors.toList());
    }

    public static synchronized List<DeviceJS> getAllDeviceJSList() {
        return store().devices.stream().map(EdcdtmStandIn::toDeviceJS).collect(Collectors.toList());
    }

    public static synchronized Device getDeviceById(int deviceId) {
        StoredDevice device = findDevice(deviceId);
        return device == null ? null : toDevice(device);
    }

    public static synchronized DeviceJS getDeviceJSById(int deviceId) {
        StoredDevice device = findDevice(deviceId);
        return device == null ? null : toDeviceJS(device);
    }

    public static synchronized Device getDevice(String model, String serialNumber) {
        StoredDevice device = findDevice(model, serialNumber);
        return device == null ? null : toDevice(device);
    }

    public static synchronized DeviceValidationResult validateDevice(String serialNumber, String model) {
        DeviceValidationResult result = new DeviceValidationResult();
        StoredDevice device = findDevice(model, serialNumber);
        result.setCode(device == null ? ErrorCode.DEVICE_NOT_FOUND : 0);
        result.setDevice(device == null ? null : toDevice(device));
        return result;
    }

    /**
     * The reported state of a device (DeviceUpdateScheduler). profileId is the profile the agent
     * reports; it is not taken as the device's assigned profile, and the message checksum is not
     * checked (its scheme is the agent's).
     */
    public static synchronized DeviceUpdateResult updateDevice(String serialNumber, String model, String osName,
            String osVersion, String osCustomBuild, String agentVersion, int batteryCapacity, int wifiSignal,
            int profileId, String checksum) {
        DeviceUpdateResult result = new DeviceUpdateResult();
        StoredDevice device = deviceToUpdate(serialNumber, model, result);
        if (device != null) {
            device.osName = nullToEmpty(osName);
            device.osVersion = nullToEmpty(osVersion);
            device.osCustomBuild = nullToEmpty(osCustomBuild);
            device.agentVersion = nullToEmpty(agentVersion);
            device.batteryCapacity = batteryCapacity;
            device.wifiSignal = wifiSignal;
            markConnected(device, result);
        }
        return result;
    }

    /** As updateDevice, from DeviceUpdateScheduler's map (sn, mod, osnm, osver, oscb, agver, btcap, wfsig, pfid, ip, ftsp, ts, cols, cksum). */
    public static synchronized DeviceUpdateResult updateDeviceV2(Map<String, String> data) {
        DeviceUpdateResult result = new DeviceUpdateResult();
        if (data == null) {
            result.setCode(ErrorCode.INVALID_REQUEST_PARAMETER);
            return result;
        }
        StoredDevice device = deviceToUpdate(data.get("sn"), data.get("mod"), result);
        if (device != null) {
            device.osName = nullToEmpty(data.get("osnm"));
            device.osVersion = nullToEmpty(data.get("osver"));
            device.osCustomBuild = nullToEmpty(data.get("oscb"));
            device.agentVersion = nullToEmpty(data.get("agver"));
            device.batteryCapacity = (int) parseLong(data.get("btcap"), device.batteryCapacity);
            device.wifiSignal = (int) parseLong(data.get("wfsig"), device.wifiSignal);
            device.ip = nullToEmpty(data.get("ip"));
            device.featureSupport = parseLong(data.get("ftsp"), device.featureSupport);
            markConnected(device, result);
        }
        return result;
    }

    public static synchronized int updateDeviceStatus(int deviceId, int statusId) {
        StoredDevice device = findDevice(deviceId);
        if (device == null) {
            return ErrorCode.DEVICE_NOT_FOUND;
        }
        if (DeviceStatus.valueOf(statusId) == DeviceStatus.UNKNOWN) {
            return ErrorCode.INVALID_REQUEST_PARAMETER;
        }
        device.status = statusId;
        save();
        return 0;
    }

    public static synchronized DeviceUnenrollmentResult unenrollDevice(int deviceId) {
        DeviceUnenrollmentResult result = new DeviceUnenrollmentResult();
        StoredDevice device = findDevice(deviceId);
        if (device == null) {
            result.setCode(ErrorCode.DEVICE_NOT_FOUND);
            return result;
        }
        device.status = DeviceStatus.UNENROLLED.getId();
        device.updateTimeMillis = System.currentTimeMillis();
        save();
        result.setCode(0);
        result.setDevice(toDevice(device));
        return result;
    }

    /** Removes the device with its group memberships, deploy record and Agility data. */
    public static synchronized DeviceDeletionResult deleteDevice(int deviceId) {
        DeviceDeletionResult result = new DeviceDeletionResult();
        Store s = store();
        StoredDevice device = findDevice(deviceId);
        if (device == null) {
            result.setCode(ErrorCode.DEVICE_NOT_FOUND);
            return result;
        }
        s.devices.remove(device);
        s.groups.forEach(group -> group.deviceIds.removeIf(id -> id == deviceId));
        s.deployRecords.removeIf(record -> record.deviceId == deviceId);
        dropAgilityData(device.serialNumber, device.model);
        save();
        result.setCode(0);
        result.setDevice(toDevice(device));
        return result;
    }

    /** Called as (sn, model, profile id, profile revision id, status, progress, update id). */
    public static synchronized DeploymentUpdateResult updateDeployment(String serialNumber, String model,
            int profileId, int profileRevisionId, int deployStatus, int progress, String updateId) {
        DeploymentUpdateResult result = new DeploymentUpdateResult();
        if (isBlank(serialNumber) || isBlank(model)) {
            result.setCode(ErrorCode.INVALID_REQUEST_PARAMETER);
            return result;
        }
        StoredDevice device = findDevice(model, serialNumber);
        if (device == null) {
            result.setCode(ErrorCode.DEVICE_NOT_FOUND);
            return result;
        }
        Store s = store();
        StoredDeployRecord record = findDeployRecord(device.id);
        if (record == null) {
            record = new StoredDeployRecord();
            record.id = nextId(s.deployRecords, r -> r.id);
            record.deviceId = device.id;
            s.deployRecords.add(record);
        }
        record.profileRevisionId = profileRevisionId;
        record.status = deployStatus;
        record.progress = progress;
        record.updateId = nullToEmpty(updateId);
        record.updateTimeMillis = System.currentTimeMillis();
        save();
        result.setCode(0);
        result.setDeviceDeployRecord(new DeviceDeployRecord(device.id, device.serialNumber, device.model,
                device.osName, device.osVersion, profileRevisionId, DeploymentStatus.valueOf(deployStatus), progress));
        return result;
    }

    /**
     * The device's latest deploy record; a known device that never reported one gets a PENDING
     * record for revision 0 (nothing deployed yet). Null for an unknown device.
     */
    public static synchronized DeployRecord getDeployRecord(String model, String serialNumber) {
        StoredDevice device = findDevice(model, serialNumber);
        if (device == null) {
            return null;
        }
        StoredDeployRecord record = findDeployRecord(device.id);
        if (record == null) {
            return new DeployRecord(0, device.id, 0, DeploymentStatus.PENDING, 0);
        }
        return new DeployRecord(record.id, device.id, record.profileRevisionId,
                DeploymentStatus.valueOf(record.status), record.progress);
    }

    /** One row per device of the profile (unenrolled ones left out), with its deploy record. */
    public static synchronized List<DeviceDeployRecord> getDeviceDeployRecords(int profileId) {
        List<DeviceDeployRecord> records = new ArrayList<>();
        for (StoredDevice device : store().devices) {
            if (device.profileId != profileId || device.status == DeviceStatus.UNENROLLED.getId()) {
                continue;
            }
            StoredDeployRecord record = findDeployRecord(device.id);
            records.add(new DeviceDeployRecord(device.id, device.serialNumber, device.model, device.osName,
                    device.osVersion, record == null ? 0 : record.profileRevisionId,
                    record == null ? DeploymentStatus.PENDING : DeploymentStatus.valueOf(record.status),
                    record == null ? 0 : record.progress));
        }
        return records;
    }

    // ------------------------------------------------------------------------------------------
    // Profiles

    public static synchronized List<ProfileJS> getAllProfileJSList() {
        List<ProfileJS> list = new ArrayList<>();
        for (StoredProfile p : store().profiles) {
            list.add(new ProfileJS(p.id, p.name, p.status, p.version, p.adcFileId, p.adcFileRevisionId,
                    deviceCount(p.id), format(p.updateTimeMillis)));
        }
        return list;
    }

    public static synchronized Profile getProfileById(int profileId) {
        StoredProfile profile = findProfile(profileId);
        return profile == null ? null : toProfile(profile);
    }

    public static synchronized ProfileRevision getLatestProfileRevision(int profileId) {
        StoredProfile profile = findProfile(profileId);
        return profile == null ? null : new ProfileRevision(profile.revisionId);
    }

    public static synchronized ProfileDetail getProfileDetail(int profileId) {
        StoredProfile p = findProfile(profileId);
        if (p == null) {
            return null;
        }
        StoredFile adcFile = findFile(p.adcFileId);
        ProfileDetail detail = new ProfileDetail(p.id, p.name, p.status, p.version, p.revisionId, p.adcFileId,
                p.adcFileRevisionId, adcFile == null ? "" : adcFile.name, deviceCount(p.id), format(p.updateTimeMillis));
        detail.setAgilitySettings(new ProfileSettingsAgility(p.agilityEnabled));

        // An app is the APK file (package) and one of its revisions; ones that no longer resolve are left out.
        List<ProfileAppInfo> apps = new ArrayList<>();
        for (StoredProfileApp app : p.apps) {
            StoredFile apk = findFile(app.packageId);
            StoredRevision revision = apk == null ? null : findRevision(apk, app.apkRevisionId);
            if (revision != null) {
                apps.add(new ProfileAppInfo(apk.id, apk.packageName, revision.id, revision.version,
                        revision.versionCode, app.permissionsGranted, apk.id, revision.id, apk.name));
            }
        }
        detail.setApps(apps);

        List<ProfileAppListInfo> blacklists = new ArrayList<>();
        for (int appListId : p.appListIds) {
            for (StoredAppList appList : store().appLists) {
                if (appList.id == appListId) {
                    blacklists.add(new ProfileAppListInfo(appList.id, appList.type, appList.name,
                            format(appList.updateTimeMillis),
                            appList.apps.stream().map(app -> app.packageName).collect(Collectors.toList())));
                }
            }
        }
        detail.setBlAppLsts(blacklists);
        return detail;
    }

    public static synchronized List<Profile> getProfileListLatestReversionLinkedToAppList(int appListId) {
        return store().profiles.stream()
                .filter(profile -> profile.appListIds.contains(appListId))
                .map(EdcdtmStandIn::toProfile)
                .collect(Collectors.toList());
    }

    // ------------------------------------------------------------------------------------------
    // Files and APKs

    public static synchronized List<FileJS> getAllFileJSList(int fileTypeId) {
        List<FileJS> list = new ArrayList<>();
        for (StoredFile file : store().files) {
            if (file.type != fileTypeId) {
                continue;
            }
            StoredRevision latest = latestRevision(file);
            List<FileRevisionJS> revisions = file.revisions.stream()
                    .map(r -> new FileRevisionJS(r.id, r.version, r.description, format(r.updateTimeMillis)))
                    .collect(Collectors.toList());
            list.add(new FileJS(file.id, file.name, FileType.valueOf(file.type).name(),
                    latest == null ? "" : latest.version, latest == null ? 0 : latest.id,
                    latest == null ? "" : latest.description, latest == null ? "" : format(latest.updateTimeMillis),
                    revisions));
        }
        return list;
    }

    public static synchronized List<ApkJS> getAllApkJSList() {
        List<ApkJS> list = new ArrayList<>();
        for (StoredFile file : store().files) {
            if (file.type != FileType.APK.getId()) {
                continue;
            }
            StoredRevision latest = latestRevision(file);
            List<ApkRevisionJS> revisions = file.revisions.stream()
                    .map(r -> new ApkRevisionJS(r.id, file.appName, r.version, r.versionCode, r.description))
                    .collect(Collectors.toList());
            list.add(new ApkJS(file.id, file.packageName, file.appName,
                    latest == null ? "" : latest.version, latest == null ? 0 : latest.id,
                    latest == null ? "" : latest.description, latest == null ? "" : format(latest.updateTimeMillis),
                    revisions));
        }
        return list;
    }

    public static synchronized File getFile(int fileId) {
        StoredFile file = findFile(fileId);
        return file == null ? null : new File(file.id, file.name, FileType.valueOf(file.type));
    }

    /** Called with a file revision id (FileController), whatever the native's parameter name. */
    public static synchronized FileRevision getFileRevision(int fileRevisionId) {
        for (StoredFile file : store().files) {
            StoredRevision revision = findRevision(file, fileRevisionId);
            if (revision != null) {
                return new FileRevision(revision.id, file.id);
            }
        }
        return null;
    }

    /** 1007 unknown, 1010 used by a profile (as its ADC file or one of its apps), else removed with its content. */
    public static synchronized int deleteFile(int fileId) {
        StoredFile file = findFile(fileId);
        if (file == null) {
            return ErrorCode.FILE_NOT_FOUND;
        }
        boolean linked = store().profiles.stream().anyMatch(profile -> profile.adcFileId == fileId
                || profile.apps.stream().anyMatch(app -> app.packageId == fileId));
        if (linked) {
            return ErrorCode.FILE_LINKED_TO_PROFILE;
        }
        removeFile(file);
        return 0;
    }

    /** 1026 unknown package, 1027 one of a profile's apps, else removed with its content. */
    public static synchronized int deleteApkFile(int packageId) {
        StoredFile file = findFile(packageId);
        if (file == null || file.type != FileType.APK.getId()) {
            return ErrorCode.PACKAGE_NOT_FOUND;
        }
        if (store().profiles.stream().anyMatch(profile -> profile.apps.stream().anyMatch(app -> app.packageId == packageId))) {
            return ErrorCode.APP_LINKED_TO_PROFILE;
        }
        removeFile(file);
        return 0;
    }

    // ------------------------------------------------------------------------------------------
    // Groups and app lists

    public static synchronized List<Group> getAllGroups() {
        return store().groups.stream().map(g -> new Group(g.id, g.name)).collect(Collectors.toList());
    }

    public static synchronized List<GroupJS> getGroupJSList() {
        return store().groups.stream()
                .map(g -> new GroupJS(g.id, g.name, g.deviceIds.size(), format(g.updateTimeMillis)))
                .collect(Collectors.toList());
    }

    public static synchronized List<Integer> getGroupDeviceIdList(int groupId) {
        for (StoredGroup group : store().groups) {
            if (group.id == groupId) {
                return new ArrayList<>(group.deviceIds);
            }
        }
        return new ArrayList<>();
    }

    public static synchronized List<Integer> getNonGroupedDeviceIdList() {
        Set<Integer> grouped = new LinkedHashSet<>();
        store().groups.forEach(group -> grouped.addAll(group.deviceIds));
        return store().devices.stream().map(d -> d.id).filter(id -> !grouped.contains(id)).collect(Collectors.toList());
    }

    public static synchronized List<GroupDevices> getAllGroupDevicesList() {
        List<GroupDevices> list = new ArrayList<>();
        for (StoredGroup group : store().groups) {
            for (int deviceId : group.deviceIds) {
                list.add(new GroupDevices(group.id, deviceId));
            }
        }
        return list;
    }

    public static synchronized List<AppList> getAppList(int type) {
        return store().appLists.stream()
                .filter(appList -> appList.type == type)
                .map(a -> new AppList(a.id, a.name, a.type, format(a.updateTimeMillis)))
                .collect(Collectors.toList());
    }

    public static synchronized AppListDetail getAppListDetail(int appListId, int type) {
        for (StoredAppList a : store().appLists) {
            if (a.id == appListId && a.type == type) {
                List<AppListAppInfo> apps = a.apps.stream()
                        .map(app -> new AppListAppInfo(app.appName, app.packageName))
                        .collect(Collectors.toList());
                return new AppListDetail(a.id, a.name, a.type, format(a.updateTimeMillis), apps);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Users

    public static synchronized List<UserJS> getUserJSList() {
        return store().users.stream()
                .map(u -> new UserJS(u.id, u.username, u.role, format(u.updateTimeMillis)))
                .collect(Collectors.toList());
    }

    /** The user with the encoded password, for the login (SecurityConfiguration). */
    public static synchronized User getUser(String username) {
        StoredUser user = findUser(username);
        return user == null ? null : new User(user.id, user.username, user.password, user.role);
    }

    /** Called as (username, current, new, new confirmation). */
    public static synchronized int changeUserCredential(String username, String currentPassword, String newPassword,
            String newPasswordConfirm) {
        if (username == null || currentPassword == null || newPassword == null || newPasswordConfirm == null) {
            return ErrorCode.INVALID_REQUEST_PARAMETER;
        }
        StoredUser user = findUser(username);
        if (user == null) {
            return ErrorCode.USER_NOT_FOUND;
        }
        if (!validatePassword(currentPassword, user.password)) {
            return ErrorCode.CURRENT_PASSWORD_NOT_CORRECT;
        }
        if (!newPassword.equals(newPasswordConfirm)) {
            return ErrorCode.NEW_PASSWORD_CONFIRMATION_NOT_MATCH;
        }
        if (newPassword.equals(currentPassword)) {
            return ErrorCode.NEW_PASSWORD_EQUALS_TO_CURRENT_PASSWORD;
        }
        if (!meetsPasswordRule(newPassword)) {
            return ErrorCode.PASSWORD_NOT_MEET_PASSWORD_REQUIREMENT;
        }
        user.password = encodePassword(newPassword);
        user.updateTimeMillis = System.currentTimeMillis();
        save();
        return 0;
    }

    /** At least 8 characters, with at least one letter and one digit. */
    static boolean meetsPasswordRule(String password) {
        return password.length() >= 8
                && password.chars().anyMatch(Character::isLetter)
                && password.chars().anyMatch(Character::isDigit);
    }

    // ------------------------------------------------------------------------------------------
    // Agility. Request bodies are this stand-in's own JSON, read by the EDCS stand-in server.

    public static String getRequestingAgilityAccountVerificationData(String username, String password) {
        return JSON.createObjectNode().put("username", username).put("password", password).toString();
    }

    public static synchronized int saveAgilityAccount(String username, String password) {
        if (isBlank(username) || isBlank(password)) {
            return ErrorCode.INVALID_REQUEST_PARAMETER;
        }
        StoredAgility agility = store().agility;
        agility.username = username;
        agility.password = password;
        agility.verified = true;
        agility.valid = true;
        save();
        return 0;
    }

    public static synchronized AgilityAccount getAgilityAccount() {
        StoredAgility agility = store().agility;
        return new AgilityAccount(agility.username, agility.verified, agility.valid);
    }

    public static synchronized int setAgilityAccountInvalid() {
        store().agility.valid = false;
        save();
        return 0;
    }

    /**
     * Called as (sn, model, request id, method, data type, data, request time, environment,
     * message time, checksum); the last three are not kept. The result carries the stored data
     * request id (the device's own id, which the reply echoes to it; the record id if the device's
     * id is not a number).
     */
    public static synchronized AgilityDataAddingResult addAgilityData(String serialNumber, String model,
            String dataRequestId, int dataRequestMethod, String dataRequestDataType, String dataRequestData,
            String dataRequestTime, int environment, String time, String checksum) {
        AgilityDataAddingResult result = new AgilityDataAddingResult();
        if (isBlank(serialNumber) || isBlank(model) || isBlank(dataRequestId)) {
            result.setCode(ErrorCode.INVALID_REQUEST_PARAMETER);
            return result;
        }
        if (findDevice(model, serialNumber) == null) {
            result.setCode(ErrorCode.DEVICE_NOT_FOUND);
            return result;
        }
        List<StoredAgilityData> data = store().agility.data;
        boolean duplicate = data.stream().anyMatch(d -> d.serialNumber.equals(serialNumber)
                && d.model.equals(model) && d.requestId.equals(dataRequestId));
        if (duplicate) {
            result.setCode(ErrorCode.AGILITY_DATA_ALREADY_PROCESSED);
            return result;
        }
        StoredAgilityData record = new StoredAgilityData();
        record.id = nextId(data, d -> d.id);
        record.serialNumber = serialNumber;
        record.model = model;
        record.requestId = dataRequestId;
        record.method = dataRequestMethod;
        record.dataType = nullToEmpty(dataRequestDataType);
        record.data = nullToEmpty(dataRequestData);
        record.time = nullToEmpty(dataRequestTime);
        data.add(record);
        save();
        result.setCode(0);
        result.setDataRequestId(parseLong(dataRequestId, record.id));
        return result;
    }

    /** Ids of the data not yet delivered, oldest first, at most maxNumber (all if maxNumber <= 0). */
    public static synchronized List<Integer> getAgilityDataIdList(int maxNumber) {
        return store().agility.data.stream()
                .filter(d -> !d.delivered)
                .map(d -> d.id)
                .sorted()
                .limit(maxNumber > 0 ? maxNumber : Long.MAX_VALUE)
                .collect(Collectors.toList());
    }

    /** {"username","password","data":[{"id","device","requestId","method","dataType","data","time"},…]} for comma-joined ids. */
    public static synchronized String getRequestingAgilityData(String idList) {
        ObjectNode body = accountNode();
        ArrayNode items = body.putArray("data");
        for (int id : parseIds(idList)) {
            for (StoredAgilityData d : store().agility.data) {
                if (d.id == id) {
                    items.addObject()
                            .put("id", d.id)
                            .put("device", deviceString(d.serialNumber, d.model))
                            .put("requestId", d.requestId)
                            .put("method", d.method)
                            .put("dataType", d.dataType)
                            .put("data", d.data)
                            .put("time", d.time);
                }
            }
        }
        return body.toString();
    }

    /**
     * Marks the comma-joined ids delivered. With linked false (EDCS answered 400: a device link
     * problem), the link of those data's devices is dropped too, so the linking scheduler links
     * them again.
     */
    public static synchronized int completeRequestingAgilityData(String idList, boolean linked) {
        List<Integer> ids = parseIds(idList);
        for (StoredAgilityData d : store().agility.data) {
            if (ids.contains(d.id)) {
                d.delivered = true;
                if (!linked) {
                    store().agility.linkedDevices.remove(deviceString(d.serialNumber, d.model));
                }
            }
        }
        save();
        return 0;
    }

    /** Device strings of the devices that have Agility data. */
    public static synchronized List<String> getNonProxyAgilityDeviceList() {
        return store().agility.data.stream()
                .map(d -> deviceString(d.serialNumber, d.model))
                .distinct()
                .collect(Collectors.toList());
    }

    /** {"username","password","devices":[device strings]} for comma-joined device strings. */
    public static synchronized String getRequestingAgilityDeviceLinkingData(String deviceList) {
        ObjectNode body = accountNode();
        ArrayNode devices = body.putArray("devices");
        splitList(deviceList).forEach(devices::add);
        return body.toString();
    }

    public static synchronized int saveLinkedAgilityDevices(String deviceList) {
        List<String> devices = splitList(deviceList).collect(Collectors.toList());
        if (devices.isEmpty()) {
            return ErrorCode.INVALID_REQUEST_PARAMETER;
        }
        List<String> linked = store().agility.linkedDevices;
        devices.stream().filter(device -> !linked.contains(device)).forEach(linked::add);
        save();
        return 0;
    }

    public static synchronized List<AgilityDevice> getLinkedAgilityDeviceList() {
        List<AgilityDevice> list = new ArrayList<>();
        for (String deviceString : store().agility.linkedDevices) {
            int slash = deviceString.indexOf('/');
            String serialNumber = slash < 0 ? deviceString : deviceString.substring(0, slash);
            String model = slash < 0 ? "" : deviceString.substring(slash + 1);
            list.add(new AgilityDevice(serialNumber, model, deviceString, true));
        }
        return list;
    }

    /** {"username","password","device":"sn/model"}. */
    public static synchronized String getRequestingAgilityDeviceUnlinkingData(String serialNumber, String model) {
        return accountNode().put("device", deviceString(serialNumber, model)).toString();
    }

    /** Drops the device's Agility data and link. */
    public static synchronized int clearAgilityData(String serialNumber, String model) {
        if (isBlank(serialNumber) || isBlank(model)) {
            return ErrorCode.INVALID_REQUEST_PARAMETER;
        }
        dropAgilityData(serialNumber, model);
        save();
        return 0;
    }

    // ------------------------------------------------------------------------------------------
    // Helpers (callers hold the class lock where the store is touched)

    private static Store store() {
        if (store == null) {
            throw new IllegalStateException("edcdtm stand-in: initialize has not been called");
        }
        return store;
    }

    /** Writes the store to a temporary file and moves it over the store file. */
    private static void save() {
        try {
            Path target = dataDir.resolve(STORE_FILE_NAME);
            Path tmp = dataDir.resolve(STORE_FILE_NAME + ".tmp");
            STORE_JSON.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), store);
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("edcdtm stand-in: unable to save the store", e);
        }
    }

    private static Device toDevice(StoredDevice d) {
        return new Device(d.id, d.serialNumber, d.model, d.osName, d.osVersion, d.osCustomBuild, d.agentVersion,
                d.batteryCapacity, d.wifiSignal, DeviceStatus.valueOf(d.status), d.profileId, d.checksum,
                d.createTimeMillis, new Date(d.createTimeMillis), new Date(d.updateTimeMillis), d.ip,
                d.featureSupport, d.alias);
    }

    private static DeviceJS toDeviceJS(StoredDevice d) {
        StoredProfile profile = findProfile(d.profileId);
        String groupName = store().groups.stream()
                .filter(group -> group.deviceIds.contains(d.id))
                .map(group -> group.name)
                .findFirst().orElse("");
        boolean remoteControlSupported = (d.featureSupport & FeatureSupport.REMOTE_CONTROL) != 0 && !d.ip.isEmpty();
        return new DeviceJS(d.id, d.serialNumber, d.model, d.osName, d.osVersion, d.osCustomBuild, d.agentVersion,
                d.batteryCapacity, d.wifiSignal, d.status, d.profileId, profile == null ? "" : profile.name,
                format(d.updateTimeMillis), d.ip, remoteControlSupported, d.alias, groupName);
    }

    private static Profile toProfile(StoredProfile p) {
        return new Profile(p.id, p.name, ProfileStatus.valueOf(p.status), p.code);
    }

    /** The device a status report is for, or null with the result's code set (1001, 1004, 1011). */
    private static StoredDevice deviceToUpdate(String serialNumber, String model, DeviceUpdateResult result) {
        if (isBlank(serialNumber) || isBlank(model)) {
            result.setCode(ErrorCode.INVALID_REQUEST_PARAMETER);
            return null;
        }
        StoredDevice device = findDevice(model, serialNumber);
        if (device == null) {
            result.setCode(ErrorCode.DEVICE_NOT_FOUND);
            return null;
        }
        if (device.status == DeviceStatus.UNENROLLED.getId()) {
            // A report does not bring an unenrolled device back.
            result.setCode(ErrorCode.DEVICE_UNENROLLED);
            return null;
        }
        return device;
    }

    private static void markConnected(StoredDevice device, DeviceUpdateResult result) {
        device.status = DeviceStatus.CONNECTED.getId();
        device.updateTimeMillis = System.currentTimeMillis();
        save();
        result.setCode(0);
        result.setDevice(toDevice(device));
    }

    private static int deviceCount(int profileId) {
        return (int) store().devices.stream()
                .filter(d -> d.profileId == profileId && d.status != DeviceStatus.UNENROLLED.getId())
                .count();
    }

    private static StoredDevice findDevice(int id) {
        return store().devices.stream().filter(d -> d.id == id).findFirst().orElse(null);
    }

    private static StoredDevice findDevice(String model, String serialNumber) {
        return store().devices.stream()
                .filter(d -> d.model.equals(model) && d.serialNumber.equals(serialNumber))
                .findFirst().orElse(null);
    }

    private static StoredProfile findProfile(int id) {
        return store().profiles.stream().filter(p -> p.id == id).findFirst().orElse(null);
    }

    private static StoredFile findFile(int id) {
        return store().files.stream().filter(f -> f.id == id).findFirst().orElse(null);
    }

    private static StoredRevision findRevision(StoredFile file, int revisionId) {
        return file.revisions.stream().filter(r -> r.id == revisionId).findFirst().orElse(null);
    }

    private static StoredRevision latestRevision(StoredFile file) {
        return file.revisions.stream().max(Comparator.comparingInt(r -> r.id)).orElse(null);
    }

    private static StoredDeployRecord findDeployRecord(int deviceId) {
        return store().deployRecords.stream().filter(r -> r.deviceId == deviceId).findFirst().orElse(null);
    }

    private static StoredUser findUser(String username) {
        return store().users.stream().filter(u -> u.username.equals(username)).findFirst().orElse(null);
    }

    /** Removes the file record and its folder upload/<type>/<id>, then saves. */
    private static void removeFile(StoredFile file) {
        store().files.remove(file);
        save();
        Path folder = dataDir.resolve("upload").resolve(String.valueOf(file.type)).resolve(String.valueOf(file.id));
        if (Files.exists(folder)) {
            try (Stream<Path> paths = Files.walk(folder)) {
                Iterator<Path> deepestFirst = paths.sorted(Comparator.reverseOrder()).iterator();
                while (deepestFirst.hasNext()) {
                    Files.deleteIfExists(deepestFirst.next());
                }
            } catch (IOException e) {
                throw new UncheckedIOException("edcdtm stand-in: unable to remove " + folder, e);
            }
        }
    }

    private static void dropAgilityData(String serialNumber, String model) {
        StoredAgility agility = store().agility;
        agility.data.removeIf(d -> d.serialNumber.equals(serialNumber) && d.model.equals(model));
        agility.linkedDevices.remove(deviceString(serialNumber, model));
    }

    private static ObjectNode accountNode() {
        StoredAgility agility = store().agility;
        return JSON.createObjectNode().put("username", agility.username).put("password", agility.password);
    }

    private static String deviceString(String serialNumber, String model) {
        return serialNumber + "/" + model;
    }

    private static Stream<String> splitList(String list) {
        return list == null ? Stream.empty()
                : Stream.of(list.split(",")).map(String::trim).filter(s -> !s.isEmpty());
    }

    private static List<Integer> parseIds(String idList) {
        List<Integer> ids = new ArrayList<>();
        splitList(idList).forEach(s -> {
            try {
                ids.add(Integer.parseInt(s));
            } catch (NumberFormatException ignored) {
                // not an id: skipped
            }
        });
        return ids;
    }

    private static <T> int nextId(List<T> list, ToIntFunction<T> idOf) {
        return list.stream().mapToInt(idOf).max().orElse(0) + 1;
    }

    private static String format(long timeMillis) {
        return timeMillis <= 0 ? "" : TIME_FORMAT.format(Instant.ofEpochMilli(timeMillis));
    }

    /** SHA-256 hex of the values joined with "|" (null as ""). */
    private static String sha256Joined(String... values) {
        return DigestUtils.sha256Hex(Stream.of(values).map(EdcdtmStandIn::nullToEmpty).collect(Collectors.joining("|")));
    }

    private static byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(store().jwtSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("edcdtm stand-in: HMAC-SHA256 unavailable", e);
        }
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
