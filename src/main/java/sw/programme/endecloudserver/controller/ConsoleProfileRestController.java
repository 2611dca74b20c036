/*
 * Serves the console's REST calls for profiles: listing them, reading one profile's detail,
 * updating, deleting, and reporting per-device deployment status. Each handler validates its
 * input, hands the stored-data work to EnDeCloudDataManager, and turns the manager's null results
 * or integer result codes into HTTP statuses through getResponse and getErrorResponse; unexpected
 * failures are logged and answered with 500. Update and delete also change the manager's in-memory
 * profile map after a successful store operation. A successful update passes the saved profile to
 * ProfilePublishingHandler on the job executor, so the devices are handled off the request thread.
 * Deployment status merges stored deploy records with the manager's in-memory deployment map.
 */
package sw.programme.endecloudserver.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import sw.programme.endecloudserver.configuration.CustomServerConfiguration;
import sw.programme.endecloudserver.handler.ProfilePublishingHandler;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.model.DeviceDeployRecord;
import sw.programme.endecloudserver.model.DeviceDeployRecordJS;
import sw.programme.endecloudserver.model.DeviceDeploymentTmp;
import sw.programme.endecloudserver.model.Profile;
import sw.programme.endecloudserver.model.ProfileAppInfo;
import sw.programme.endecloudserver.model.ProfileAppInfoJS;
import sw.programme.endecloudserver.model.ProfileAppListInfo;
import sw.programme.endecloudserver.model.ProfileAppListInfoJS;
import sw.programme.endecloudserver.model.ProfileDetail;
import sw.programme.endecloudserver.model.ProfileDetailJS;
import sw.programme.endecloudserver.model.ProfileJS;
import sw.programme.endecloudserver.model.ProfileRevision;
import sw.programme.endecloudserver.model.ProfileUpdateResult;
import sw.programme.endecloudserver.model.ResponseResult;
import sw.programme.endecloudserver.type.DeploymentStatus;
import sw.programme.endecloudserver.type.ErrorCode;
import sw.programme.endecloudserver.type.ProfileStatus;

@RestController
public class ConsoleProfileRestController extends BaseRestController {
    private final Logger logger = LoggerFactory.getLogger(ConsoleProfileRestController.class);
    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;
    /**
     * Runs ProfilePublishingHandler jobs, so updateProfile returns before the devices of the
     * changed profile are handled.
     */
    @Autowired
    @Qualifier("jobExecutorService")
    private ExecutorService jobExecutorService;
    @Autowired
    private SimpMessagingTemplate messagingTemplate;
    /**
     * Supplies the file server port that is passed to each publishing job.
     */
    @Autowired
    private CustomServerConfiguration customServerConfiguration;

    /**
     * RestController (Console Profile -> Server - Profile List (simple info))
     * Get profile list
     *
     * @return - response result
     */
    @GetMapping(value = "/console/profiles")
    public ResponseEntity<ResponseResult> getProfileList() {
        try {
            List<ProfileJS> profileJSList = enDeCloudDataManager.executeGetAllProfileJSList();
            // A null list means the lookup failed and answers 500; an empty list is a normal 200
            // with no profiles.
            if (profileJSList == null) {
                throw new Exception("Unable to get all profiles");
            }
            return getResponse(HttpStatus.OK, profileJSList);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        // Reached only after an exception has been caught and logged.
        return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * RestController (Console Profile -> Server - Profile Detail)
     * Get profile detail
     *
     * @param id (profile id)
     * @return - response result
     */
    @GetMapping(value = "/console/profile/detail/{id}")
    public ResponseEntity<ResponseResult> getProfileDetail(@PathVariable String id) {
        try {
            if (id == null || id.isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            int profileId = 0;
            // Non-numeric ids such as "abc", or values beyond int range such as "3000000000", fail
            // to parse and get 400 rather than 500.
            try {
                profileId = Integer.parseInt(id);
            } catch (Exception e) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            // Check profile id
            if (profileId <= 0) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            // A null detail answers 500, whatever its cause.
            ProfileDetail profileDetail = enDeCloudDataManager.executeGetProfileDetail(profileId);
            if (profileDetail == null) {
                throw new Exception("Unable to get profile detail (id: " + profileId + ")");
            }
            // Set ProfileDetailJS fields
            List<ProfileAppInfoJS> apps = new ArrayList<ProfileAppInfoJS>();
            for (ProfileAppInfo appInfo: profileDetail.getApps()) {
                apps.add(new ProfileAppInfoJS(appInfo.getPackageId(), appInfo.getApkRevisionId(),
                        appInfo.isPermissionsGranted()));
            }
            List<ProfileAppListInfoJS> blAppLsts = new ArrayList<ProfileAppListInfoJS>();
            for (ProfileAppListInfo appListInfo: profileDetail.getBlAppLsts()) {
                blAppLsts.add(new ProfileAppListInfoJS(appListInfo.getAppListId(), appListInfo.getAppListType(),
                        appListInfo.getAppListName(), appListInfo.getUpdateTime()));
            }
            ProfileDetailJS profileDetailJS = new ProfileDetailJS(profileDetail.getId(), profileDetail.getName(),
                    profileDetail.getStatus(), profileDetail.getLatestVersion(), profileDetail.getAdcFileId(),
                    profileDetail.getAdcFileRevisionId(), profileDetail.getDeviceCount(), profileDetail.getUpdateTime(),
                    apps, blAppLsts, profileDetail.getAgilitySettings());
            return getResponse(HttpStatus.OK, profileDetailJS);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * RestController (Console Profile -> Server)
     * Update profile
     *
     * @param requestData (profile data)
     * @return - response result
     */
    @PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
    @PutMapping(value = "/console/profile")
    public ResponseEntity<ResponseResult> updateProfile(@RequestBody Map<String, String> requestData) {
        try {
            if (requestData == null || requestData.isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            // The whole request map goes to the manager, which reports the outcome as a result
            // code plus the saved profile.
            ProfileUpdateResult result = enDeCloudDataManager.executeUpdateProfileV2(requestData);
            if (result == null) {
                throw new Exception("Unable to update profile (result is null)");
            }
            int resultCode = result.getCode();
            // Known codes map to 400 or 403 with a message. For a duplicate name, the message
            // quotes the request's profileName, so a name "Retail" yields: Profile name "Retail"
            // already exists.
            if (resultCode == ErrorCode.INVALID_REQUEST_PARAMETER) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            if (resultCode == 1015) {
                return getErrorResponse(HttpStatus.FORBIDDEN, "EnDeCloud license has been expired. Please update license.");
            }
            if (resultCode == ErrorCode.PROFILE_NAME_EXISTED) {
                return getErrorResponse(HttpStatus.BAD_REQUEST, "Profile name \"" + requestData.get("profileName") + "\" already exists.");
            }
            if (resultCode == ErrorCode.PROFILE_NOT_FOUND) {
                return getErrorResponse(HttpStatus.BAD_REQUEST, "Profile doesn't exist.");
            }
            if (resultCode == ErrorCode.FILE_NOT_FOUND) {
                return getErrorResponse(HttpStatus.BAD_REQUEST, "File doesn't exist.");
            }
            if (resultCode == ErrorCode.FILE_REVISION_NOT_FOUND) {
                return getErrorResponse(HttpStatus.BAD_REQUEST, "File version doesn't exist.");
            }
            Profile profile = result.getProfile();
            // Any other nonzero code, or a zero code with no profile, is a 500; the code is
            // checked before the profile is used.
            if (resultCode != 0) {
                throw new Exception("Unable to update profile (error: " + resultCode + ")");
            }
            if (profile == null) {
                throw new Exception("Unable to update profile (profile is null)");
            }
            // Set Profile to map (hash map)
            enDeCloudDataManager.setProfileMap(profile.getId(), profile);
            logger.info("Profile updated successfully (id: " + profile.getId() + ")");
            // Handle devices of updated profile by thread.
            jobExecutorService.execute(new ProfilePublishingHandler(profile, enDeCloudDataManager,
                    messagingTemplate, customServerConfiguration.getFileServerPort()));
            return getResponse(HttpStatus.OK);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * RestController (Console Profile -> Server)
     * Delete profile
     *
     * @param id (profile id)
     * @return - response result
     */
    @PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
    @DeleteMapping(value = "/console/profile/{id}")
    public ResponseEntity<ResponseResult> deleteProfile(@PathVariable String id) {
        try {
            if (id == null || id.isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            int profileId;
            try {
                profileId = Integer.parseInt(id);
            } catch (Exception e) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            // Check profile id
            if (profileId <= 0) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            // A profile that still contains devices is refused with 403; only a result of 0
            // removes the profile from the in-memory map.
            int result = enDeCloudDataManager.executeDeleteProfile(profileId);
            if (result == ErrorCode.INVALID_REQUEST_PARAMETER) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            if (result == 1015) {
                return getErrorResponse(HttpStatus.FORBIDDEN, "EnDeCloud license has been expired. Please update license.");
            }
            if (result == ErrorCode.PROFILE_NOT_FOUND) {
                return getErrorResponse(HttpStatus.BAD_REQUEST, "Profile doesn't exist");
            }
            if (result == ErrorCode.PROFILE_CONTAINS_DEVICES) {
                return getErrorResponse(HttpStatus.FORBIDDEN, "The profile cannot be deleted because it still contains devices.");
            }
            if (result != 0) {
                throw new Exception("Unable to delete profile (id: " + profileId + ")");
            }
            enDeCloudDataManager.removeProfileFromMap(profileId);
            logger.info("Profile deleted successfully (id: " + profileId + ")");
            return getResponse(HttpStatus.OK);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * RestController (Console Profile -> Server)
     * Get device deploy status (by profile)
     *
     * @param id (profile id)
     * @return - response result
     */
    @GetMapping(value = "/console/profile/{id}/deployment")
    public ResponseEntity<ResponseResult> getDeploymentList(@PathVariable String id) {
        try {
            if (id == null || id.isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            int profileId;
            try {
                profileId = Integer.parseInt(id);
            } catch (Exception e) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            // Check profile id
            if (profileId == 0) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            Profile profile = enDeCloudDataManager.executeGetProfileById(profileId);
            if (profile == null) {
                return getErrorResponse(HttpStatus.BAD_REQUEST, "Profile doesn't exist");
            }
            List<DeviceDeployRecordJS> deviceDeployRecordJSList = new ArrayList<DeviceDeployRecordJS>();
            // Only a CONFIGURED profile produces deployment rows; for any other status the
            // response is an empty list with 200.
            if (profile.getStatus() == ProfileStatus.CONFIGURED) {
                ProfileRevision latestProfileRevision = enDeCloudDataManager.executeGetLatestProfileRevision(profile.getId());
                if (latestProfileRevision == null) {
                    throw new Exception("Unable to get latest profile revision (profile id: " + profile.getId() + ")");
                }
                List<DeviceDeployRecord> deviceDeployRecords = enDeCloudDataManager.executeGetDeviceDeployRecords(profile.getId());
                if (deviceDeployRecords == null) {
                    throw new Exception("Unable to get device deployment records (profile id: " + profile.getId() + ")");
                }
                // For each device, the stored status and progress are used unless the in-memory
                // deployment entry for its model and serial number belongs to the latest revision;
                // in that case the live status and progress win.
                for(DeviceDeployRecord deviceDeployRecord: deviceDeployRecords) {
                    int deployStatus = deviceDeployRecord.getStatus().getId();
                    int deployProgress = deviceDeployRecord.getProgress();
                    boolean hasLatestProfileRevisionDeploymentTmp = false;
                    String deviceKey = enDeCloudDataManager.getDeviceKey(deviceDeployRecord.getModel(),
                            deviceDeployRecord.getSerialNumber());
                    if (deviceKey != null &&
                            enDeCloudDataManager.deviceDeploymentTmpMap.containsKey(deviceKey)) {
                        DeviceDeploymentTmp deviceDeploymentTmp = enDeCloudDataManager.deviceDeploymentTmpMap.get(deviceKey);
                        if (deviceDeploymentTmp != null &&
                                deviceDeploymentTmp.getProfileRevisionId() == latestProfileRevision.getId()) {
                            deployStatus = deviceDeploymentTmp.getStatus().getId();
                            deployProgress = deviceDeploymentTmp.getProgress();
                            hasLatestProfileRevisionDeploymentTmp = true;
                        }
                    }
                    // A device whose stored record is for an older revision, and which has no live
                    // entry for the latest revision, is shown as PENDING with progress -1. For
                    // example, with latest revision 12, a stored record at 11 and a live entry at
                    // 11 give PENDING and -1, while a live entry at 12 with progress 40 gives its
                    // own status and 40.
                    if (!hasLatestProfileRevisionDeploymentTmp &&
                            deviceDeployRecord.getProfileRevisionId() != latestProfileRevision.getId()) {
                        deployStatus = DeploymentStatus.PENDING.getId();
                        deployProgress = -1;
                    }
                    // Every row reports the latest revision id, not the revision in the stored
                    // record.
                    deviceDeployRecordJSList.add(new DeviceDeployRecordJS(deviceDeployRecord.getDeviceId(),
                            deviceDeployRecord.getSerialNumber(), deviceDeployRecord.getModel(),
                            deviceDeployRecord.getOsName(), deviceDeployRecord.getOsVersion(),
                            latestProfileRevision.getId(), deployStatus, deployProgress));
                }
            }
            return getResponse(HttpStatus.OK, deviceDeployRecordJSList);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
