/*
 * Connects a Spring service layer to a native library whose calls read and change the server's
 * devices, profiles, groups, files, users, app lists and linked Agility data. The class loads that
 * library when it is first initialized. On startup it runs native initialization, fills the group
 * and device caches and reads a packaged app list. Each execute-style wrapper is synchronized: it
 * submits one native call to one of two injected executors, blocks on the Future and returns null
 * or an error code when the task fails. Profile, ProfileAG and group lookups are cached in plain
 * HashMaps that are touched only under the same lock, while the two device maps are public
 * ConcurrentHashMaps.
 */
package sw.programme.endecloudserver.manager;

import com.sun.jna.Platform;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

import sw.programme.endecloudserver.configuration.CustomServerConfiguration;
import sw.programme.endecloudserver.model.AgilityAccount;
import sw.programme.endecloudserver.model.AgilityDataAddingResult;
import sw.programme.endecloudserver.model.AgilityDevice;
import sw.programme.endecloudserver.model.ApkJS;
import sw.programme.endecloudserver.model.ApkgInfo;
import sw.programme.endecloudserver.model.AppList;
import sw.programme.endecloudserver.model.AppListDetail;
import sw.programme.endecloudserver.model.AppListSavingResult;
import sw.programme.endecloudserver.model.DeployRecord;
import sw.programme.endecloudserver.model.DeploymentStatusMessageData;
import sw.programme.endecloudserver.model.DeploymentUpdateResult;
import sw.programme.endecloudserver.model.Device;
import sw.programme.endecloudserver.model.DeviceCheck;
import sw.programme.endecloudserver.model.DeviceCheckGettingResult;
import sw.programme.endecloudserver.model.DeviceDeletionResult;
import sw.programme.endecloudserver.model.DeviceDeployRecord;
import sw.programme.endecloudserver.model.DeviceDeploymentTmp;
import sw.programme.endecloudserver.model.DeviceEnrollRequestData;
import sw.programme.endecloudserver.model.DeviceEnrollmentResult;
import sw.programme.endecloudserver.model.DeviceJS;
import sw.programme.endecloudserver.model.DeviceSettingsUpdateResult;
import sw.programme.endecloudserver.model.DeviceStatusMessageData;
import sw.programme.endecloudserver.model.DeviceTmp;
import sw.programme.endecloudserver.model.DeviceUnenrollmentResult;
import sw.programme.endecloudserver.model.DeviceUpdateResult;
import sw.programme.endecloudserver.model.DeviceValidationResult;
import sw.programme.endecloudserver.model.EnrollmentBarcodeQueryData;
import sw.programme.endecloudserver.model.FeatureCheck;
import sw.programme.endecloudserver.model.FeatureCheckGettingResult;
import sw.programme.endecloudserver.model.File;
import sw.programme.endecloudserver.model.FileJS;
import sw.programme.endecloudserver.model.FileRevision;
import sw.programme.endecloudserver.model.Group;
import sw.programme.endecloudserver.model.GroupDevices;
import sw.programme.endecloudserver.model.GroupJS;
import sw.programme.endecloudserver.model.GroupSavingResult;
import sw.programme.endecloudserver.model.LicenseInfo;
import sw.programme.endecloudserver.model.LocalAppData;
import sw.programme.endecloudserver.model.LocalCommandData;
import sw.programme.endecloudserver.model.ProcessCheckingResult;
import sw.programme.endecloudserver.model.Profile;
import sw.programme.endecloudserver.model.ProfileAG;
import sw.programme.endecloudserver.model.ProfileAppListInfo;
import sw.programme.endecloudserver.model.ProfileDetail;
import sw.programme.endecloudserver.model.ProfileJS;
import sw.programme.endecloudserver.model.ProfileRevision;
import sw.programme.endecloudserver.model.ProfileUpdateResult;
import sw.programme.endecloudserver.model.User;
import sw.programme.endecloudserver.model.UserJS;
import sw.programme.endecloudserver.type.DeviceStatus;
import sw.programme.endecloudserver.type.EnDeCloudException;
import sw.programme.endecloudserver.type.ErrorCode;
import sw.programme.endecloudserver.type.FileType;

@Component
public class EnDeCloudDataManager {
    /**
     * Base names given to System.loadLibrary, without the platform prefix or extension; one of the
     * two is chosen by JVM bitness in the static block below.
     */
    private static final String LIB_NAME_X64 = "edcdtm-x64";
    private static final String LIB_NAME_X86 = "edcdtm-x86";

    static {
        // Runs once, when the class is initialized, before any native method can be called.
        // Platform.is64Bit reports the JVM's data model, so a 64-bit JVM loads edcdtm-x64 and a
        // 32-bit JVM loads edcdtm-x86. System.loadLibrary maps the base name to the platform's
        // file name and searches java.library.path. A missing library, or one built for the other
        // architecture, raises UnsatisfiedLinkError during class initialization, and the Spring
        // bean cannot be created.
        String libName;
        if (Platform.is64Bit()) {
            libName = LIB_NAME_X64;
        } else {
            libName = LIB_NAME_X86;
        }

        System.loadLibrary(libName);
    }

    /**
     * Most wrappers log task failures here; the group, user, app list and several Agility wrappers
     * print the stack trace to standard error instead.
     */
    private final Logger logger = LoggerFactory.getLogger(EnDeCloudDataManager.class);

    // key: {model}-{serial number}
    public final ConcurrentHashMap<String, DeviceTmp> deviceTmpMap = new ConcurrentHashMap<>();

    /**
     * Public concurrent map that callers may use without holding this object's lock. The HashMap
     * caches below differ: they are only read or changed inside synchronized methods.
     */
    public final ConcurrentHashMap<String, DeviceDeploymentTmp> deviceDeploymentTmpMap = new ConcurrentHashMap<>();

    // key: profile id, value: profile
    private final Map<Integer, Profile> profileMap = new HashMap<>();

    // key: profile id, value: profile AG
    private final Map<Integer, ProfileAG> profileAGMap = new HashMap<>();

    // key: device id, value: group
    private final Map<Integer, Group> deviceIdGroupMap = new HashMap<>();

    // key: group id, value: bound device id list
    private final Map<Integer, List<Integer>> groupIdDeviceIdsMap = new HashMap<>();

    /**
     * Runs every non-Agility native call. A wrapper submits one task here and then blocks on
     * Future.get while still holding this object's monitor. While a native call is in flight, no
     * other synchronized method of this bean can start on another thread.
     */
    @Autowired
    @Qualifier("dataUpdateExecutorService")
    private ExecutorService dataUpdateExecutorService;

    // For Agility
    @Autowired
    @Qualifier("agilityDataUpdateExecutorService")
    private ExecutorService agilityDataUpdateExecutorService;

    /**
     * Filled from the classpath file data/apkgs.txt during startup and never cleared in this
     * class, so each load appends to it.
     */
    private final List<ApkgInfo> apkgInfoList = new ArrayList<>();

    /**
     * Supplies the file server port that getProfileAG copies into each ProfileAG it builds.
     */
    @Autowired
    private CustomServerConfiguration customServerConfiguration;

    /**
     * Supplies the data directory whose path goes to the native initialize call at startup.
     */
    @Autowired
    @Qualifier("localAppData")
    private LocalAppData localAppData;

    /////////////////////////////////////// JNI Methods ///////////////////////////////////////

    // basic
    public native String getDeviceChecksum(String deviceSn, String deviceModel, long timestamp);
    /**
     * These public natives are called directly on the caller's thread, outside both executors and
     * without this object's lock. The private natives below are reached only through executor
     * tasks submitted in this class.
     */
    public native String getEnrollBarcodeChecksum(String serverAddress, String serverPort, String profileCode);
    public native String getDeviceTokenRequestingChecksum(String serialNumber, String model, int profileId);
    public native String getDeviceToken(String issuer, String serialNumber, String model, int profileId);
    public native boolean isDeviceTokenValid(String token);
    public native String encodePassword(String password);
    public native boolean validatePassword(String password, String encodedPassword);
    public native LocalCommandData getLocalCommandData();
    public native int setLocalCommandResponse(String batchId, String command, String responseStatus);
    public native ProcessCheckingResult checkMainServiceProcess();
    public native String getEnrollmentBarcodeQueryDataValue(String serverAddress, int serverPort, int profileId, boolean wifiProvisioningEnabled, String wifiSSID, String wifiSecurityType, String wifiPassword);
    public native EnrollmentBarcodeQueryData getEnrollmentBarcodeQueryData(String enrollBarcodeKey);
    public native String getWifiProvisioningData(String ssid, String securityType, String password);

    // get all
    private native List<Device> getAllDevices();
    /**
     * The JVM binds each native method to the loaded library by package, class and method name
     * plus parameter types. Renaming one of these methods, changing a parameter type or moving
     * this class breaks that binding.
     */
    private native List<DeviceJS> getAllDeviceJSList();
    private native List<ProfileJS> getAllProfileJSList();
    private native List<FileJS> getAllFileJSList(int fileTypeId);
    private native List<DeviceDeployRecord> getDeviceDeployRecords(int profileId);
    private native List<Group> getAllGroups();
    private native List<GroupJS> getGroupJSList();
    private native List<Integer> getGroupDeviceIdList(int groupId);
    private native List<Integer> getNonGroupedDeviceIdList();
    private native List<GroupDevices> getAllGroupDevicesList();
    private native List<ApkJS> getAllApkJSList();
    private native List<UserJS> getUserJSList();
    private native List<AppList> getAppList(int type);
    private native AppListDetail getAppListDetail(int appListId, int type);
    private native List<Profile> getProfileListLatestReversionLinkedToAppList(int appListId);

    // get
    private native Device getDeviceById(int deviceId);
    private native DeviceJS getDeviceJSById(int deviceId);
    /**
     * This native takes the model before the serial number, as does getDeployRecord, while most
     * device natives below take the serial number first. Each wrapper passes the arguments in its
     * own native's order, so swapping them would query a different device.
     */
    private native Device getDevice(String model, String serialNumber);
    private native Profile getProfileById(int profileId);
    private native ProfileDetail getProfileDetail(int profileId);
    private native ProfileRevision getLatestProfileRevision(int profileId);
    private native File getFile(int fileId);
    private native FileRevision getFileRevision(int fileRevisionId);
    private native DeployRecord getDeployRecord(String model, String serialNumber);
    private native User getUser(String username);
    private native LicenseInfo getLicenseInfo();

    // commands
    private native boolean initialize(String dataDirPath);
    private native int updateLicense(String licenseData);
    /**
     * The field-by-field enroll and update natives have V2 forms that take a string map instead.
     * The public wrappers named enrollDevice and updateDevice overload these natives by parameter
     * type.
     */
    private native DeviceEnrollmentResult enrollDevice(String code, String serialNumber, String model, String osName, String osVersion, String osCustomBuild, String agentVersion, String checksum);
    private native DeviceEnrollmentResult enrollDeviceV2(Map<String, String> data);
    private native DeviceUpdateResult updateDevice(String serialNumber, String model, String osName, String osVersion, String osCustomBuild, String agentVersion, int batteryCapacity, int wifiSignal, int profileId, String checksum);
    private native DeviceUpdateResult updateDeviceV2(Map<String, String> data);
    /**
     * Takes the numeric status id, not the enum; the public wrapper with a DeviceStatus parameter
     * does that conversion inside its task.
     */
    private native int updateDeviceStatus(int deviceId, int statusId);
    private native DeviceUnenrollmentResult unenrollDevice(int deviceId);
    private native DeviceDeletionResult deleteDevice(int deviceId);
    private native DeviceSettingsUpdateResult updateDeviceSettings(Map<String, String> data);
    private native ProfileUpdateResult updateProfileV2(Map<String, String> data);
    private native int deleteProfile(int profileId);
    private native int uploadFile(int fileTypeId, String fileName, String tmpFileName, String description);
    private native int uploadApkFile(String fileName, String tmpFileName, String description, String appName, String packageName, String version, int versionCode);
    private native int deleteFile(int fileId);
    private native int deleteApkFile(int packageId);
    private native DeploymentUpdateResult updateDeployment(String serialNumber, String model, int profileId, int profileRevisionId, int deployStatus, int progress, String updateId);
    private native FeatureCheckGettingResult getRemoteControlFeatureCheck(String serialNumber, String model);
    private native DeviceCheckGettingResult getDeviceCheck(String serialNumber, String model);
    private native int changeUserCredential(String username, String oldPwd, String newPwd, String newPwdConfirm);
    private native int resetAdminPasswordToDefault();
    private native DeviceValidationResult validateDevice(String serialNumber, String model);

    private native List<String> getNonProxyAgilityDeviceList();
    /**
     * Takes the group's complete device id array. Saving does not touch deviceIdGroupMap or
     * groupIdDeviceIdsMap, so the cached membership changes only after reloadDeviceGroupMaps runs.
     */
    private native GroupSavingResult saveGroup(int groupId, String groupName, int[] deviceIds);
    private native int deleteGroup(int groupId);
    private native int assignProfile(int profileId, int[] groupIds);
    private native int saveUser(int userId, String username, String pwd, String pwdConfirm, int roleId);
    private native int deleteUser(int userId);
    private native AppListSavingResult saveAppList(Map<String, String> data);
    private native int deleteAppList(int id, int type);

    // Agility
    private native String getRequestingAgilityAccountVerificationData(String username, String password);
    /**
     * Agility natives are reached only through wrappers that submit to
     * agilityDataUpdateExecutorService. This keeps that traffic off the device and profile
     * executor, but both paths still share this object's monitor.
     */
    private native int saveAgilityAccount(String username, String password);
    private native AgilityAccount getAgilityAccount();
    private native int setAgilityAccountInvalid();
    private native AgilityDataAddingResult addAgilityData(String serialNumber, String model, String dataRequestId, int dataRequestMethod, String dataRequestDataType, String dataRequestData, String dataRequestTime, int environment, String time, String checksum);
    /**
     * Returns ids as a list, but getRequestingAgilityData and completeRequestingAgilityData take
     * ids back as a single string. The caller converts between the two forms.
     */
    private native List<Integer> getAgilityDataIdList(int maxNumber);
    private native String getRequestingAgilityData(String idList);
    private native int completeRequestingAgilityData(String idList, boolean deviceLinked);
    private native String getRequestingAgilityDeviceLinkingData(String agilityDeviceList);
    private native int saveLinkedAgilityDevices(String responseData);
    private native String getRequestingAgilityDeviceUnlinkingData(String serialNumber, String model);
    private native int clearAgilityData(String serialNumber, String model);

    private native List<AgilityDevice> getLinkedAgilityDeviceList();


    ////////////////////////////////////////////////////////////////////////////////////////

    public String getDeviceKey(String model, String serialNumber) {
        // Builds the deviceTmpMap key in {model}-{serial number} form: model "M1" with serial "S9"
        // gives "M1-S9". A null or empty part gives null. ConcurrentHashMap rejects a null key
        // with NullPointerException, so callers check the result before using it on the map.
        if (model != null && !model.isEmpty()
                && serialNumber != null && !serialNumber.isEmpty()) {
            return model + "-" + serialNumber;
        }

        return null;
    }
    /**
     * Checks the in-memory cache first and calls the native lookup only on a miss. In this class
     * the cache is filled only at startup, and only with devices that are neither UNENROLLED nor
     * UNKNOWN. Devices in those states, or added later without being put into deviceTmpMap, are
     * found only through executeGetDevice.
     */
    public boolean deviceExists(String model, String serialNumber) {
        if (model != null && !model.isEmpty()
                && serialNumber != null && !serialNumber.isEmpty()) {
            // The guard above keeps getDeviceKey from returning null here, which containsKey would
            // reject.
            if (deviceTmpMap.containsKey(getDeviceKey(model, serialNumber))) {
                return true;
            }

            // Although this method is not synchronized, this call takes the object's monitor and
            // blocks on the data executor until the native lookup finishes.
            return executeGetDevice(model, serialNumber) != null;
        }


        // Null or empty identifiers return false without any native call.
        return false;
    }


    ///////////////////////////////////////////////////////////////////////

    public List<ApkgInfo> getApkgInfoList() {
        // Returns the internal list itself, so any change a caller makes is seen by every later
        // caller.
        return apkgInfoList;
    }

    /**
     * Read-through cache: returns the cached Profile, or loads it through executeGetProfileById
     * and stores the result. The loader is also synchronized, so the monitor is re-entered on the
     * same thread, and a second caller for the same id waits instead of loading twice. A null load
     * result is stored as well; because a null entry counts as a miss, the next call loads again.
     */
    public synchronized Profile getProfileFromMap(int profileId) {
        Profile profile = null;

        if (profileMap.containsKey(profileId)) {
            profile = profileMap.get(profileId);
        }

        if (profile == null) {
            profile = executeGetProfileById(profileId);
            profileMap.put(profileId, profile);
        }

        return profile;
    }

    /**
     * Unlike getProfileFromMap, loads the Profile without writing it to profileMap. The built
     * ProfileAG is cached only when both the profile and its detail were found, so a miss returns
     * null and leaves no entry. A cache miss costs two native round trips: getProfileById, then
     * getProfileDetail inside getProfileAG.
     */
    public synchronized ProfileAG getProfileAGFromMap(int profileId) {
        ProfileAG profileAG = null;

        if (profileAGMap.containsKey(profileId)) {
            profileAG = profileAGMap.get(profileId);
        }

        if (profileAG == null) {
            Profile profile = executeGetProfileById(profileId);

            if (profile == null) {
                return null;
            }

            profileAG = getProfileAG(profile);
            if (profileAG == null) {
                return null;
            }

            profileAGMap.put(profileId, profileAG);
        }

        return profileAG;
    }

    /**
     * Overwrites both caches for the id. The ProfileAG is rebuilt at once from a fresh native
     * detail fetch, so this call blocks on the executor. profile must be non-null, because
     * getProfileAG reads its id.
     */
    public synchronized void setProfileMap(int profileId, Profile profile) {
        profileMap.put(profileId, profile);
        profileAGMap.put(profileId, getProfileAG(profile));
    }

    /**
     * Drops both cached forms together, so the next lookup of either kind reloads from the native
     * layer.
     */
    public synchronized void removeProfileFromMap(int profileId) {
        profileMap.remove(profileId);
        profileAGMap.remove(profileId);
    }

    /**
     * Returns the name of the group cached for the device, or an empty string when the device has
     * no cached group or the maps were never loaded. The value reflects the last
     * reloadDeviceGroupMaps, not live data.
     */
    public synchronized String getDeviceGroupNameFromMap(int deviceId) {
        Group group = null;
        if (deviceIdGroupMap.containsKey(deviceId)) {
            group = deviceIdGroupMap.get(deviceId);
        }

        return (group != null ? group.getName() : "");
    }

    /**
     * Returns the list stored in groupIdDeviceIdsMap itself, so the caller shares it with the
     * cache. A reload clears the map and builds new lists rather than editing old ones. An unknown
     * group id gives an immutable empty list.
     */
    public synchronized List<Integer> getGroupDeviceIdsFromMap(int groupId) {
        List<Integer> deviceIds = null;
        if (groupIdDeviceIdsMap.containsKey(groupId)) {
            deviceIds = groupIdDeviceIdsMap.get(groupId);
        }

        if (deviceIds == null) {
            deviceIds = Collections.emptyList();
        }

        return deviceIds;
    }

    /**
     * Rebuilds both group caches from two native queries: all groups, then all group-device rows.
     * Both maps are cleared first, so if either query returns null the method throws and leaves
     * the maps empty until the next successful reload.
     */
    public synchronized void reloadDeviceGroupMaps() throws Exception {
        deviceIdGroupMap.clear();
        groupIdDeviceIdsMap.clear();

        List<Group> groups = executeGetAllGroups();

        if (groups == null) {
            throw new Exception("Unable to get all groups");
        }

        // Indexes groups by id so each group-device row can be resolved to its Group without
        // scanning the list.
        Map<Integer, Group> groupMap = new HashMap<>();
        for (Group group : groups) {
            groupMap.put(group.getId(), group);
        }

        List<GroupDevices> groupDevicesList = executeGetAllGroupDevicesList();

        if (groupDevicesList == null) {
            throw new Exception("Unable to get all group devices list");
        }

        // Example: rows (device 5, group 1) and (device 5, group 2) map device 5 only to group 1,
        // because the first row wins, while both groups' id lists include device 5. A row whose
        // group id is absent from the group list still adds the device to that id's list, but
        // gives the device no group name. Duplicate rows add duplicate ids.
        for (GroupDevices groupDevices : groupDevicesList) {
            int deviceId = groupDevices.getDeviceId();
            int groupId = groupDevices.getGroupId();

            if (!deviceIdGroupMap.containsKey(deviceId) && groupMap.containsKey(groupId)) {
                deviceIdGroupMap.put(deviceId, groupMap.get(groupId));
            }

            if (!groupIdDeviceIdsMap.containsKey(groupId)) {
                groupIdDeviceIdsMap.put(groupId, new ArrayList<>());
            }

            List<Integer> targetGroupDeviceIds = groupIdDeviceIdsMap.get(groupId);
            targetGroupDeviceIds.add(deviceId);
        }
    }

    ///////////////////////////////////////////////////////////////////////

    public synchronized List<DeviceJS> executeGetAllDeviceJSList() {
        // Pattern shared by the wrappers below. Submit the native call to the executor, block on
        // Future.get while holding the monitor, and return null if the task throws or the wait is
        // interrupted. A null returned by the native call passes through unchanged, so null alone
        // does not tell the caller which case happened.
        Future<List<DeviceJS>> future = dataUpdateExecutorService.submit(this::getAllDeviceJSList);
        List<DeviceJS> result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    public synchronized List<Device> executeGetAllDevices() {
        // Used at startup to seed deviceTmpMap, where entries with UNENROLLED or UNKNOWN status
        // are skipped.
        Future<List<Device>> future = dataUpdateExecutorService.submit(this::getAllDevices);
        List<Device> result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    public synchronized Device executeGetDeviceById(int deviceId) {
        Future<Device> future = dataUpdateExecutorService.submit(() -> getDeviceById(deviceId));
        Device result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    public synchronized DeviceJS executeGetDeviceJSById(int deviceId) {
        Future<DeviceJS> future = dataUpdateExecutorService.submit(() -> getDeviceJSById(deviceId));
        DeviceJS result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    public synchronized Device executeGetDevice(String model, String serialNumber) {
        // Takes the model first, matching the native getDevice. deviceExists uses it to confirm
        // devices that are missing from deviceTmpMap.
        Future<Device> future = dataUpdateExecutorService.submit(() -> getDevice(model, serialNumber));
        Device result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    public synchronized List<ProfileJS> executeGetAllProfileJSList() {
        Future<List<ProfileJS>> future = dataUpdateExecutorService.submit(this::getAllProfileJSList);
        List<ProfileJS> result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    public synchronized Profile executeGetProfileById(int profileId) {
        // Loader behind both profile caches. When called from getProfileFromMap or
        // getProfileAGFromMap, it re-enters the monitor already held by that method.
        Future<Profile> future = dataUpdateExecutorService.submit(() -> getProfileById(profileId));
        Profile result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    public synchronized ProfileDetail executeGetProfileDetail(int profileId) {
        // Called by getProfileAG, which runs under setProfileMap or getProfileAGFromMap. Building
        // a ProfileAG therefore always costs a native round trip, even when the Profile itself was
        // cached.
        Future<ProfileDetail> future = dataUpdateExecutorService.submit(() -> getProfileDetail(profileId));
        ProfileDetail result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    public synchronized ProfileRevision executeGetLatestProfileRevision(int profileId) {
        Future<ProfileRevision> future = dataUpdateExecutorService.submit(() -> getLatestProfileRevision(profileId));
        ProfileRevision result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    public synchronized List<FileJS> executeGetAllFileJSList(int fileTypeId) {
        Future<List<FileJS>> future = dataUpdateExecutorService.submit(() -> getAllFileJSList(fileTypeId));
        List<FileJS> result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    public synchronized File executeGetFile(int fileId) {
        Future<File> future = dataUpdateExecutorService.submit(() -> getFile(fileId));
        File result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    public synchronized FileRevision executeGetFileRevision(int fileRevisionId) {
        Future<FileRevision> future = dataUpdateExecutorService.submit(() -> getFileRevision(fileRevisionId));
        FileRevision result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    public synchronized List<DeviceDeployRecord> executeGetDeviceDeployRecords(int profileId) {
        Future<List<DeviceDeployRecord>> future = dataUpdateExecutorService.submit(() -> getDeviceDeployRecords(profileId));
        List<DeviceDeployRecord> result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    public synchronized DeployRecord executeGetDeployRecord(String model, String serialNumber) {
        // Takes the model first, like executeGetDevice; the serial-first order belongs to the
        // check and validation wrappers further down.
        Future<DeployRecord> future = dataUpdateExecutorService.submit(() -> getDeployRecord(model, serialNumber));
        DeployRecord result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    public synchronized User executeGetUser(String username) {
        Future<User> future = dataUpdateExecutorService.submit(() -> getUser(username));
        User result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    public synchronized LicenseInfo executeGetLicenseInfo() {
        Future<LicenseInfo> future = dataUpdateExecutorService.submit(this::getLicenseInfo);
        LicenseInfo result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    public synchronized List<Group> executeGetAllGroups() {
        // Reports failures with printStackTrace rather than the logger, as several group, user,
        // app list and Agility wrappers below do; the caller still sees only null.
        // reloadDeviceGroupMaps turns that null into an exception.
        Future<List<Group>> future = dataUpdateExecutorService.submit(this::getAllGroups);
        List<Group> result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return result;
    }

    public synchronized List<GroupJS> executeGetGroupJSList() {
        Future<List<GroupJS>> future = dataUpdateExecutorService.submit(this::getGroupJSList);
        List<GroupJS> result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return result;
    }

    public synchronized List<Integer> executeGetNonGroupedDeviceIdList() {
        Future<List<Integer>> future = dataUpdateExecutorService.submit(this::getNonGroupedDeviceIdList);
        List<Integer> result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return result;
    }

    public synchronized List<Integer> executeGetGroupDeviceIdList(int groupId) {
        Future<List<Integer>> future = dataUpdateExecutorService.submit(() -> getGroupDeviceIdList(groupId));
        List<Integer> result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return result;
    }

    public synchronized List<GroupDevices> executeGetAllGroupDevicesList() {
        // Supplies the group-device rows for reloadDeviceGroupMaps; a null here makes that reload
        // throw after both maps were already cleared.
        Future<List<GroupDevices>> future = dataUpdateExecutorService.submit(this::getAllGroupDevicesList);
        List<GroupDevices> result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return result;
    }

    public synchronized List<ApkJS> executeGetAllApkJSList() {
        Future<List<ApkJS>> future = dataUpdateExecutorService.submit(this::getAllApkJSList);
        List<ApkJS> result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return result;
    }

    public synchronized List<UserJS> executeGetUserJSList() {
        Future<List<UserJS>> future = dataUpdateExecutorService.submit(this::getUserJSList);
        List<UserJS> result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return result;
    }

    public synchronized List<AppList> executeGetAppList(int type) {
        Future<List<AppList>> future = dataUpdateExecutorService.submit(() -> getAppList(type));
        List<AppList> result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return result;
    }

    public synchronized AppListDetail executeGetAppListDetail(int appListId, int type) {
        Future<AppListDetail> future = dataUpdateExecutorService.submit(() -> getAppListDetail(appListId, type));
        AppListDetail result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return result;
    }

    public synchronized List<Profile> executeGetProfileListLatestReversionLinkedToAppList(int appListId) {
        Future<List<Profile>> future = dataUpdateExecutorService.submit(() -> getProfileListLatestReversionLinkedToAppList(appListId));
        List<Profile> result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return result;
    }

    // Initialize
    @PostConstruct
    private void initialize() {
        // Spring calls this once, after injection. The steps run in a fixed order: native
        // initialize with the data directory, the group caches, the device cache, then the
        // packaged app list. Any exception is caught and logged at the bottom. A failed step skips
        // all later ones, while the application keeps starting with partly filled caches.
        try {
            // initialize
            Future<Boolean> future = dataUpdateExecutorService.submit(() ->
                    initialize(localAppData.getPath().toString()));
            // The lambda's String argument selects the native initialize overload, not this
            // method, and runs it on the data executor like every later native call. success stays
            // false if the task throws, which leads to the exception below.
            boolean success = false;
            try {
                success = future.get();
            } catch (InterruptedException | ExecutionException e) {
                logger.error(e.getMessage(), e);
            }

            if (!success) {
                throw new Exception("Fail to initialize");
            }

            logger.info("Data initialized successfully");

            // reload maps
            reloadDeviceGroupMaps();

            // Get all devices and save them to tmp map
            List<Device> devices = executeGetAllDevices();
            // The group maps are already loaded at this point. A failure here leaves them filled
            // but leaves deviceTmpMap empty and apkgInfoList unread.
            if (devices == null) {
                throw new Exception("Unable to get all devices");
            }

            for (Device device : devices) {
                DeviceStatus deviceStatus = device.getStatus();
                // Unenrolled and unknown devices stay out of the cache, so deviceExists finds them
                // only through the native lookup.
                if (deviceStatus == DeviceStatus.UNENROLLED ||
                        deviceStatus == DeviceStatus.UNKNOWN) {
                    continue;
                }

                // Same {model}-{serial number} form that getDeviceKey produces, so entries put
                // here are found by lookups that build their key with getDeviceKey.
                String deviceKey = device.getModel() + "-" + device.getSerialNumber();

                // The boolean argument is fixed to false for every device loaded here; the other
                // values are copied from the native Device record.
                DeviceTmp deviceTmp = new DeviceTmp(
                        device.getId(),
                        device.getSerialNumber(),
                        device.getModel(),
                        device.getOsName(),
                        device.getOsVersion(),
                        device.getOsCustomBuild(),
                        device.getAgentVersion(),
                        device.getBatteryCapacity(),
                        device.getWifiSignal(),
                        device.getProfileId(),
                        device.getIp(),
                        device.getFeatureSupport(),
                        false,
                        device.getAlias()
                );
                deviceTmpMap.put(deviceKey, deviceTmp);
            }

            // load apkgs.txt
            InputStream apkgsInputStream = new ClassPathResource("data/apkgs.txt").getInputStream();

            // Each line is expected as "appName,packageName": "Scanner, com.example.scanner" gives
            // appName "Scanner" and packageName "com.example.scanner" after trimming. Closing the
            // reader also closes the classpath stream. InputStreamReader decodes with the JVM's
            // default charset.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(apkgsInputStream))) {
                String line;

                while ((line = reader.readLine()) != null) {
                    String[] data = line.split(",");
                    // String.split drops trailing empty parts, so "App," yields one part and
                    // "a,b,c" yields three; both are skipped, as is any line without a comma.
                    if (data.length != 2) {
                        continue;
                    }

                    String appName = data[0].trim();
                    String packageName = data[1].trim();

                    // Skips lines such as " ,pkg" whose parts are empty after trimming.
                    if (appName.isEmpty() || packageName.isEmpty()) {
                        continue;
                    }

                    apkgInfoList.add(new ApkgInfo(appName, packageName));
                }
            }
        } catch (Exception e) {
            // Swallows every startup failure after logging it, so the bean is still created. Later
            // callers then meet empty caches or null native results rather than a failed context.
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Returns the native result code. If the task fails or the wait is interrupted, the fallback
     * is the literal 1000; the other int wrappers below fall back to ErrorCode.SYSTEM_ERROR.
     */
    public synchronized int executeUpdateLicense(String licenseData) {
        Future<Integer> future = dataUpdateExecutorService.submit(() -> updateLicense(licenseData));
        int result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
            result = 1000;
        }

        return result;
    }

    /**
     * Overloads the native enrollDevice by parameter type and unpacks the request in the order the
     * native declares, code first and checksum last. A null request returns null without a native
     * call, the same value returned when the task fails.
     */
    public synchronized DeviceEnrollmentResult enrollDevice(DeviceEnrollRequestData requestData) {
        if (requestData == null) {
            return null;
        }

        Future<DeviceEnrollmentResult> future = dataUpdateExecutorService.submit(() ->
                enrollDevice(requestData.getCode(), requestData.getSerialNumber(), requestData.getModel(),
                        requestData.getOsName(), requestData.getOsVersion(), requestData.getOsCustomBuild(),
                        requestData.getAgentVersion(), requestData.getChecksum()));
        DeviceEnrollmentResult result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Passes the map to the native call as it is; only a null map is rejected here, and no key is
     * checked in Java.
     */
    public synchronized DeviceEnrollmentResult executeEnrollDeviceV2(Map<String, String> data) {
        if (data == null) {
            return null;
        }

        Future<DeviceEnrollmentResult> future = dataUpdateExecutorService.submit(() ->
                enrollDeviceV2(data));
        DeviceEnrollmentResult result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * A null message yields a result carrying ErrorCode.INVALID_REQUEST_PARAMETER without any
     * native call, but a failed task yields null, so callers handle both outcomes.
     */
    public synchronized DeviceUpdateResult updateDevice(DeviceStatusMessageData messageData) {
        if (messageData == null) {
            DeviceUpdateResult result = new DeviceUpdateResult();
            result.setCode(ErrorCode.INVALID_REQUEST_PARAMETER);
            return result;
        }

        Future<DeviceUpdateResult> future = dataUpdateExecutorService.submit(() ->
                updateDevice(messageData.getSerialNumber(), messageData.getModel(),
                        messageData.getOsName(), messageData.getOsVersion(), messageData.getOsCustomBuild(),
                        messageData.getAgentVersion(), messageData.getBatteryCapacity(),
                        messageData.getWifiSignal(), messageData.getProfileId(),
                        messageData.getChecksum()));
        DeviceUpdateResult result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Same handling as updateDevice: an invalid-parameter result for a null map, and null when the
     * task fails.
     */
    public synchronized DeviceUpdateResult executeUpdateDeviceV2(Map<String, String> data) {
        if (data == null) {
            DeviceUpdateResult result = new DeviceUpdateResult();
            result.setCode(ErrorCode.INVALID_REQUEST_PARAMETER);
            return result;
        }

        Future<DeviceUpdateResult> future = dataUpdateExecutorService.submit(() ->
                updateDeviceV2(data));
        DeviceUpdateResult result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Converts the enum to its numeric id inside the task. A null deviceStatus makes the task
     * throw, which this method reports as ErrorCode.SYSTEM_ERROR.
     */
    public synchronized int updateDeviceStatus(int deviceId, DeviceStatus deviceStatus) {
        Future<Integer> future = dataUpdateExecutorService.submit(() -> updateDeviceStatus(deviceId, deviceStatus.getId()));
        int result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
            result = ErrorCode.SYSTEM_ERROR;
        }

        return result;
    }

    /**
     * Neither this method nor executeDeletingDevice changes deviceTmpMap or the group caches, so
     * those views stay as they were until their owners update them.
     */
    public synchronized DeviceUnenrollmentResult executeUnenrollingDevice(int deviceId) {
        Future<DeviceUnenrollmentResult> future = dataUpdateExecutorService.submit(() ->
                unenrollDevice(deviceId));
        DeviceUnenrollmentResult result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    public synchronized DeviceDeletionResult executeDeletingDevice(int deviceId) {
        Future<DeviceDeletionResult> future = dataUpdateExecutorService.submit(() ->
                deleteDevice(deviceId));
        DeviceDeletionResult result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Changes made here do not reach deviceTmpMap; cached entries keep the values they were loaded
     * or last put with.
     */
    public synchronized DeviceSettingsUpdateResult executeUpdateDeviceSettings(Map<String, String> data) {
        Future<DeviceSettingsUpdateResult> future = dataUpdateExecutorService.submit(() ->
                updateDeviceSettings(data));
        DeviceSettingsUpdateResult result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Profile edits made here are not written to profileMap or profileAGMap. Callers keep those
     * caches current through setProfileMap or removeProfileFromMap.
     */
    public synchronized ProfileUpdateResult executeUpdateProfileV2(Map<String, String> data) {
        Future<ProfileUpdateResult> future = dataUpdateExecutorService.submit(() ->
                updateProfileV2(data));
        ProfileUpdateResult result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Deleting a profile here does not evict it from the caches; removeProfileFromMap does that
     * separately.
     */
    public synchronized int executeDeleteProfile(int profileId) {
        Future<Integer> future = dataUpdateExecutorService.submit(() -> deleteProfile(profileId));
        int result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
            result = ErrorCode.SYSTEM_ERROR;
        }

        return result;
    }

    /**
     * Overloads the native uploadFile and converts FileType to its numeric id inside the task. A
     * null fileType makes the task throw and yields ErrorCode.SYSTEM_ERROR.
     */
    public synchronized int uploadFile(FileType fileType, String fileName, String tmpFileName, String description) {
        Future<Integer> future = dataUpdateExecutorService.submit(() ->
                uploadFile(fileType.getId(), fileName, tmpFileName, description));
        int result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
            result = ErrorCode.SYSTEM_ERROR;
        }

        return result;
    }

    public synchronized int executeUploadApkFile(String fileName, String tmpFileName, String description, String appName, String packageName, String version, int versionCode) {
        Future<Integer> future = dataUpdateExecutorService.submit(() ->
                uploadApkFile(fileName, tmpFileName, description, appName, packageName, version, versionCode));
        int result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
            result = ErrorCode.SYSTEM_ERROR;
        }

        return result;
    }

    public synchronized int executeDeleteFile(int fileId) {
        Future<Integer> future = dataUpdateExecutorService.submit(() -> deleteFile(fileId));
        int result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
            result = ErrorCode.SYSTEM_ERROR;
        }

        return result;
    }

    public synchronized int executeDeleteApkFile(int packageId) {
        Future<Integer> future = dataUpdateExecutorService.submit(() -> deleteApkFile(packageId));
        int result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
            result = ErrorCode.SYSTEM_ERROR;
        }

        return result;
    }

    /**
     * Forwards the deployment report field by field, serial number before model, and returns null
     * when the task fails.
     */
    public synchronized DeploymentUpdateResult updateDeployment(DeploymentStatusMessageData messageData) {
        Future<DeploymentUpdateResult> future = dataUpdateExecutorService.submit(() ->
                updateDeployment(messageData.getSerialNumber(), messageData.getModel(),
                        messageData.getProfileId(), messageData.getProfileRevisionId(), messageData.getStatus(),
                        messageData.getProgress(), messageData.getUpdateId()));
        DeploymentUpdateResult result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Takes the serial number first, the reverse of executeGetDevice; getFeatureCheck below wraps
     * this result.
     */
    public synchronized FeatureCheckGettingResult executeGetRemoteControlFeatureCheck(String serialNumber, String model) {
        Future<FeatureCheckGettingResult> future = dataUpdateExecutorService.submit(() ->
                getRemoteControlFeatureCheck(serialNumber, model));
        FeatureCheckGettingResult result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Takes the serial number first, like the feature check wrapper; getDeviceCheck(Device) turns
     * its result into a value or an exception.
     */
    public synchronized DeviceCheckGettingResult executeGetDeviceCheck(String serialNumber, String model) {
        Future<DeviceCheckGettingResult> future = dataUpdateExecutorService.submit(() ->
                getDeviceCheck(serialNumber, model));
        DeviceCheckGettingResult result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Turns the nullable wrapper result into exceptions. A null result or a null payload throws a
     * plain Exception, and a nonzero code throws EnDeCloudException carrying that code. Only code
     * 0 with a payload returns normally. device must be non-null.
     */
    public synchronized FeatureCheck getFeatureCheck(Device device) throws Exception {
        FeatureCheckGettingResult featureCheckGettingResult = executeGetRemoteControlFeatureCheck(device.getSerialNumber(), device.getModel());

        if (featureCheckGettingResult == null) {
            throw new Exception("Unable to get feature check (sn: " + device.getSerialNumber() + ", model: " + device.getModel() + ")");
        }

        int resultCode = featureCheckGettingResult.getCode();
        if (resultCode != 0) {
            throw new EnDeCloudException("Fail to get feature check (sn: " + device.getSerialNumber() + ", model: " + device.getModel() + ")", resultCode);
        }

        FeatureCheck featureCheck = featureCheckGettingResult.getFeatureCheck();
        if (featureCheck == null) {
            throw new Exception("Unable to get feature check (sn: " + device.getSerialNumber() + ", model: " + device.getModel() + ")");
        }

        return featureCheck;
    }

    /**
     * Same three-way check as getFeatureCheck, applied to the device check query; the messages
     * tell a null result apart from a null payload.
     */
    public synchronized DeviceCheck getDeviceCheck(Device device) throws Exception {
        DeviceCheckGettingResult deviceCheckGettingResult = executeGetDeviceCheck(device.getSerialNumber(), device.getModel());

        if (deviceCheckGettingResult == null) {
            throw new Exception("Unable to get device check (sn: " + device.getSerialNumber() + ", model: " + device.getModel() + ")");
        }

        int resultCode = deviceCheckGettingResult.getCode();
        if (resultCode != 0) {
            throw new EnDeCloudException("Fail to get device check (sn: " + device.getSerialNumber() + ", model: " + device.getModel() + ")", resultCode);
        }

        DeviceCheck deviceCheck = deviceCheckGettingResult.getDeviceCheck();
        if (deviceCheck == null) {
            throw new Exception("Device check is null (sn: " + device.getSerialNumber() + ", model: " + device.getModel() + ")");
        }

        return deviceCheck;
    }

    /**
     * No argument is checked in Java; all four strings go to the native call, and a task failure
     * becomes ErrorCode.SYSTEM_ERROR.
     */
    public synchronized int executeChangeUserCredential(String username, String passwordOld, String passwordNew, String passwordNewConfirm) {
        Future<Integer> future = dataUpdateExecutorService.submit(() ->
                changeUserCredential(username, passwordOld, passwordNew, passwordNewConfirm));
        int result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
            result = ErrorCode.SYSTEM_ERROR;
        }

        return result;
    }

    public synchronized int executeResetAdminPasswordToDefault() {
        Future<Integer> future = dataUpdateExecutorService.submit(this::resetAdminPasswordToDefault);
        int result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
            result = ErrorCode.SYSTEM_ERROR;
        }

        return result;
    }

    public synchronized DeviceValidationResult executeValidateDevice(String serialNumber, String model) {
        Future<DeviceValidationResult> future = dataUpdateExecutorService.submit(() ->
                validateDevice(serialNumber, model));
        DeviceValidationResult result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Runs on the data executor, not the Agility executor, even though it lists Agility devices.
     */
    public synchronized List<String> executeGetNonProxyAgilityDeviceList() {
        Future<List<String>> future = dataUpdateExecutorService.submit(this::getNonProxyAgilityDeviceList);
        List<String> result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * After a save, the group caches still hold the previous membership until
     * reloadDeviceGroupMaps runs.
     */
    public synchronized GroupSavingResult executeSaveGroup(int groupId, String groupName, int[] deviceIds) {
        Future<GroupSavingResult> future = dataUpdateExecutorService.submit(() ->
                saveGroup(groupId, groupName, deviceIds));
        GroupSavingResult result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return result;
    }

    public synchronized int executeDeleteGroup(int groupId) {
        Future<Integer> future = dataUpdateExecutorService.submit(() -> deleteGroup(groupId));
        int result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
            result = ErrorCode.SYSTEM_ERROR;
        }

        return result;
    }

    /**
     * Assigning a profile to groups does not touch profileMap, profileAGMap or the group caches.
     */
    public synchronized int executeAssignProfile(int profileId, int[] groupIds) {
        Future<Integer> future = dataUpdateExecutorService.submit(() ->
                assignProfile(profileId, groupIds));
        int result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
            result = ErrorCode.SYSTEM_ERROR;
        }

        return result;
    }

    public synchronized int executeSaveUser(int userId, String username, String password, String passwordConfirm, int role) {
        Future<Integer> future = dataUpdateExecutorService.submit(() -> saveUser(userId, username, password, passwordConfirm, role));
        int result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
            result = ErrorCode.SYSTEM_ERROR;
        }

        return result;
    }

    public synchronized int executeDeleteUser(int userId) {
        Future<Integer> future = dataUpdateExecutorService.submit(() -> deleteUser(userId));
        int result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
            result = ErrorCode.SYSTEM_ERROR;
        }

        return result;
    }

    public synchronized AppListSavingResult executeSaveAppList(Map<String, String> data) {
        Future<AppListSavingResult> future = dataUpdateExecutorService.submit(() -> saveAppList(data));
        AppListSavingResult result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return result;
    }

    public synchronized int executeDeleteAppList(int appListId, int type) {
        Future<Integer> future = dataUpdateExecutorService.submit(() -> deleteAppList(appListId, type));
        int result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
            result = ErrorCode.SYSTEM_ERROR;
        }

        return result;
    }

    // Agility
    public synchronized String executeGetRequestingAgilityAccountVerificationData(String username, String password) {
        // Agility wrappers submit to agilityDataUpdateExecutorService but are still synchronized
        // on this object, so they cannot overlap with device and profile wrappers despite the
        // separate executor.
        Future<String> future = agilityDataUpdateExecutorService.submit(() ->
                getRequestingAgilityAccountVerificationData(username, password));
        String data = null;
        try {
            data = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return data;
    }

    public synchronized int executeSaveAgilityAccount(String username, String password) {
        Future<Integer> future = agilityDataUpdateExecutorService.submit(() ->
                saveAgilityAccount(username, password));
        int result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
            result = ErrorCode.SYSTEM_ERROR;
        }

        return result;
    }

    public synchronized AgilityAccount executeGetAgilityAccount() {
        Future<AgilityAccount> future = agilityDataUpdateExecutorService.submit(this::getAgilityAccount);
        AgilityAccount result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    public synchronized int executeSetAgilityAccountInvalid() {
        Future<Integer> future = agilityDataUpdateExecutorService.submit(this::setAgilityAccountInvalid);
        int result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
            result = ErrorCode.SYSTEM_ERROR;
        }

        return result;
    }

    /**
     * All ten request fields, including the checksum, go to the native call unchanged; returns
     * null when the task fails.
     */
    public synchronized AgilityDataAddingResult executeAddAgilityData(String serialNumber, String model, String dataRequestId, int dataRequestMethod, String dataRequestDataType, String dataRequestData, String dataRequestTime, int environment, String time, String checksum) {
        Future<AgilityDataAddingResult> future = agilityDataUpdateExecutorService.submit(() ->
                addAgilityData(serialNumber, model, dataRequestId, dataRequestMethod, dataRequestDataType, dataRequestData, dataRequestTime, environment, time, checksum));
        AgilityDataAddingResult result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * The wrappers below take ids back as one string rather than a list, so the caller converts
     * this list between the calls.
     */
    public synchronized List<Integer> executeGetAgilityDataIdList(int maxNumber) {
        Future<List<Integer>> future = agilityDataUpdateExecutorService.submit(() -> getAgilityDataIdList(maxNumber));
        List<Integer> idList = null;
        try {
            idList = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }

        return idList;
    }

    public synchronized String executeGetRequestingAgilityData(String agilityDataIds) {
        Future<String> future = agilityDataUpdateExecutorService.submit(() -> getRequestingAgilityData(agilityDataIds));
        String data = null;
        try {
            data = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return data;
    }

    public synchronized int executeCompleteRequestingAgilityData(String agilityDataIds, boolean deviceLinked) {
        Future<Integer> future = agilityDataUpdateExecutorService.submit(() ->
                completeRequestingAgilityData(agilityDataIds, deviceLinked));
        int result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
            result = ErrorCode.SYSTEM_ERROR;
        }

        return result;
    }

    public synchronized String executeGetRequestingAgilityDeviceLinkingData(String deviceList) {
        Future<String> future = agilityDataUpdateExecutorService.submit(() -> getRequestingAgilityDeviceLinkingData(deviceList));
        String data = null;
        try {
            data = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return data;
    }

    public synchronized int executeSaveLinkedAgilityDevices(String responseData) {
        Future<Integer> future = agilityDataUpdateExecutorService.submit(() -> saveLinkedAgilityDevices(responseData));
        int result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
            result = ErrorCode.SYSTEM_ERROR;
        }

        return result;
    }

    public synchronized String executeGetRequestingAgilityDeviceUnlinkingData(String serialNumber, String model) {
        Future<String> future = agilityDataUpdateExecutorService.submit(() -> getRequestingAgilityDeviceUnlinkingData(serialNumber, model));
        String data = null;
        try {
            data = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return data;
    }

    public synchronized int executeClearAgilityData(String serialNumber, String model) {
        Future<Integer> future = agilityDataUpdateExecutorService.submit(() -> clearAgilityData(serialNumber, model));
        int result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
            result = ErrorCode.SYSTEM_ERROR;
        }

        return result;
    }

    public synchronized List<AgilityDevice> executeGetLinkedAgilityDeviceList() {
        Future<List<AgilityDevice>> future = agilityDataUpdateExecutorService.submit(this::getLinkedAgilityDeviceList);
        List<AgilityDevice> result = null;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Combines the native ProfileDetail with the configured file server port and the de-duplicated
     * blacklist package names. Returns null when the detail cannot be loaded. It is not
     * synchronized itself, but it is called only from synchronized methods, and its detail fetch
     * takes the monitor anyway.
     */
    private ProfileAG getProfileAG(Profile profile) {
        ProfileDetail profileDetail = executeGetProfileDetail(profile.getId());
        if (profileDetail == null) {
            return null;
        }

        // Read on every build, so a changed port shows up only in ProfileAG objects built
        // afterwards; cached ones keep the old value.
        int fileServerPort = customServerConfiguration.getFileServerPort();

        List<String> blacklistPkgs = getBlacklistPackageNames(profileDetail);

        return new ProfileAG(profileDetail.getId(), profileDetail.getName(), profileDetail.getLatestVersion(),
                profileDetail.getLatestRevisionId(), profileDetail.getAdcFileId(), profileDetail.getAdcFileRevisionId(),
                profileDetail.getAdcFileName(), fileServerPort, profileDetail.getAgilitySettings(), profileDetail.getApps(),
                blacklistPkgs);
    }

    /**
     * Starts false. Its reads and writes go through synchronized accessors, which makes a change
     * by one thread visible to the others.
     */
    private boolean unenrollingOrDeletingDevices;

    public synchronized boolean isUnenrollingOrDeletingDevices() {
        return unenrollingOrDeletingDevices;
    }

    public synchronized void setUnenrollingOrDeletingDevices(boolean unenrollingOrDeletingDevices) {
        this.unenrollingOrDeletingDevices = unenrollingOrDeletingDevices;
    }

    /**
     * Flattens the package names of every blacklist app list into one list without duplicates,
     * keeping first-seen order: lists [a, b] and [b, c] give [a, b, c]. Each duplicate check uses
     * List.contains, so the cost grows with the square of the total count. Neither getBlAppLsts
     * nor any getPackageNames result may be null.
     */
    public List<String> getBlacklistPackageNames(ProfileDetail profileDetail) {
        List<String> blacklistPackageNames = new ArrayList<>();

        for (ProfileAppListInfo profileAppListInfo : profileDetail.getBlAppLsts()) {
            List<String> packageNames = profileAppListInfo.getPackageNames();
            for (String packageName : packageNames) {
                if (blacklistPackageNames.contains(packageName)) {
                    continue;
                }
                blacklistPackageNames.add(packageName);
            }
        }

        return blacklistPackageNames;
    }
}
