/*
 * Exposes console REST endpoints for app lists: package info, blacklists and blacklist details,
 * saving a list, and deleting a blacklist, all backed by EnDeCloudDataManager. Each handler wraps
 * its work in a try block, so an unexpected exception is logged and answered with 500 through the
 * BaseRestController response helpers. Path ids must parse as positive integers before they reach
 * the manager. Saving follows a fixed order: persist the list, put every profile whose latest
 * revision links to it into the manager's profile map, then queue one publishing job per profile
 * on the shared job executor.
 */
package sw.programme.endecloudserver.controller;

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
import sw.programme.endecloudserver.model.ApkgInfo;
import sw.programme.endecloudserver.model.AppList;
import sw.programme.endecloudserver.model.AppListDetail;
import sw.programme.endecloudserver.model.AppListSavingResult;
import sw.programme.endecloudserver.model.Profile;
import sw.programme.endecloudserver.model.ResponseResult;
import sw.programme.endecloudserver.type.AppListType;
import sw.programme.endecloudserver.type.ErrorCode;

@RestController
public class ConsoleAppListRestController extends BaseRestController {
    private final Logger logger = LoggerFactory.getLogger(ConsoleAppListRestController.class);

    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;

    /**
     * Runs ProfilePublishingHandler jobs after a save; execute only queues them, so the HTTP
     * response is sent without waiting for publishing to finish.
     */
    @Autowired
    @Qualifier("jobExecutorService")
    private ExecutorService jobExecutorService;

    /**
     * Not used by these handlers directly; it is handed to each publishing job.
     */
    @Autowired
    private SimpMessagingTemplate messagingTemplate;

    /**
     * Read only to pass the file server port to each publishing job.
     */
    @Autowired
    private CustomServerConfiguration customServerConfiguration;

    /**
     * Returns the manager's APKG info list unchanged with 200; any exception while fetching it
     * gives 500.
     */
    @GetMapping("/console/app/general/apkgs")
    public ResponseEntity<ResponseResult> getAppApkgList() {
        try {
            // Get APKG info list
            List<ApkgInfo> apkgInfoList = enDeCloudDataManager.getApkgInfoList();

            // Response
            return getResponse(HttpStatus.OK, apkgInfoList);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The BLACKLIST type id limits the manager query to blacklists, so lists of other types never
     * appear here.
     */
    @GetMapping("/console/app/blacklists")
    public ResponseEntity<ResponseResult> getAppBlacklists() {
        try {
            // Get App blacklist data
            List<AppList> blacklistedAppLists = enDeCloudDataManager.executeGetAppList(AppListType.BLACKLIST.getId());

            // Response
            return getResponse(HttpStatus.OK, blacklistedAppLists);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Validation runs in order: empty id, then non-numeric id, then zero or negative id, each
     * answered with 400.
     */
    @GetMapping("/console/app/blacklist/detail/{id}")
    public ResponseEntity<ResponseResult> getAppBlacklist(@PathVariable String id) {
        try {
            // Validate param
            if (id == null || id.isEmpty()) {
                // Response
                return getResponse(HttpStatus.BAD_REQUEST);
            }

            int appListId;
            try {
                // A parse failure, for example "abc" or "2147483648" (too large for an int), is
                // caught here and answered with 400 instead of reaching the outer 500 handler.
                appListId = Integer.parseInt(id);
            } catch (Exception e) {
                // Response
                return getResponse(HttpStatus.BAD_REQUEST);
            }

            if (appListId <= 0) {
                // Response
                return getResponse(HttpStatus.BAD_REQUEST);
            }

            // Get app list detail
            AppListDetail appListDetail = enDeCloudDataManager.executeGetAppListDetail(appListId, AppListType.BLACKLIST.getId());
            // A null detail is thrown into the outer catch, so it is logged with id and type and
            // answered with 500, not 400.
            if (appListDetail == null) {
                throw new Exception("Unable to get app list detail (id: " + appListId + ", type: " + AppListType.BLACKLIST.name() + ")");
            }

            // Response
            return getResponse(HttpStatus.OK, appListDetail);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Only ROLE_ADMIN or ROLE_MANAGER may save; Spring checks the role before the method body
     * runs.
     */
    @PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
    @PutMapping("/console/app/list")
    public ResponseEntity<ResponseResult> saveAppList(@RequestBody Map<String, String> requestData) {
        try {
            // Validate param
            if (requestData == null || requestData.isEmpty()) {
                // Response
                return getResponse(HttpStatus.BAD_REQUEST);
            }

            // Save the given app list
            AppListSavingResult result = enDeCloudDataManager.executeSaveAppList(requestData);
            // A null result is treated as a server failure, not as a client error.
            if (result == null) {
                throw new Exception("Unable to save app list (result is null)");
            }

            // Result codes are checked from specific to generic: invalid parameter or list not
            // found gives 400, 1015 gives 403 with the license message, a duplicate name gives 400
            // quoting the request's appListName, any other non-zero code gives 500, and only 0
            // continues.
            int resultCode = result.getCode();
            if (resultCode == ErrorCode.INVALID_REQUEST_PARAMETER || resultCode == ErrorCode.APP_LIST_NOT_FOUND) {
                // Response
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            if (resultCode == 1015) {
                // Response
                return getErrorResponse(HttpStatus.FORBIDDEN, "EnDeCloud license has been expired. Please update license.");
            }
            if (resultCode == ErrorCode.APP_LIST_NAME_EXISTED) {
                // Response
                return getErrorResponse(HttpStatus.BAD_REQUEST, "The list name \"" + requestData.get("appListName") + "\" already exists.");
            }
            if (resultCode != 0) {
                throw new Exception("Unable to save app list (error: " + resultCode + ")");
            }

            // A success code must come with the saved list, because its id drives the profile
            // lookup below.
            AppList appList = result.getAppList();
            if (appList == null) {
                throw new Exception("Unable to save app list (app list is null)");
            }

            // Get profile list that latest revision linked to app list
            List<Profile> latestRevisionLinkedToAppListProfiles = enDeCloudDataManager.executeGetProfileListLatestReversionLinkedToAppList(appList.getId());
            // An empty list is accepted and means nothing is republished; only null is an error.
            if (latestRevisionLinkedToAppListProfiles == null) {
                throw new Exception("Unable to get profile list that latest revision linked to app list (app list id: " + appList.getId() + ")");
            }

            // Set profile map
            for (Profile profile : latestRevisionLinkedToAppListProfiles) {
                // The map is filled for all linked profiles before the loop below queues any
                // publishing job.
                enDeCloudDataManager.setProfileMap(profile.getId(), profile);
            }

            logger.info("App list saved successfully (name: " + appList.getName() + ", type: " + appList.getType() + ")");

            // Profile publishing
            for (Profile profile : latestRevisionLinkedToAppListProfiles) {
                // Failures inside a job happen on the executor thread, after the 200 has been
                // returned, and never reach this catch block.
                jobExecutorService.execute(new ProfilePublishingHandler(profile, enDeCloudDataManager, messagingTemplate, customServerConfiguration.getFileServerPort()));
            }

            // Response
            return getResponse(HttpStatus.OK);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Deletes a blacklist after the same id checks as the detail lookup; manager results map to
     * invalid parameter 400, 1015 403, not found 400, linked to profiles 403, other non-zero 500,
     * and 0 200.
     */
    @PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
    @DeleteMapping("/console/app/blacklist/{id}")
    public ResponseEntity<ResponseResult> deleteAppBlacklist(@PathVariable String id) {
        try {
            // Validate param
            if (id == null || id.isEmpty()) {
                // Response
                return getResponse(HttpStatus.BAD_REQUEST);
            }

            int appListId;
            try {
                appListId = Integer.parseInt(id);
            } catch (Exception e) {
                // Response
                return getResponse(HttpStatus.BAD_REQUEST);
            }

            if (appListId <= 0) {
                // Response
                return getResponse(HttpStatus.BAD_REQUEST);
            }

            // Delete the given app list
            int result = enDeCloudDataManager.executeDeleteAppList(appListId, AppListType.BLACKLIST.getId());
            if (result == ErrorCode.INVALID_REQUEST_PARAMETER) {
                // Response
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            if (result == 1015) {
                // Response
                return getErrorResponse(HttpStatus.FORBIDDEN, "EnDeCloud license has been expired. Please update license.");
            }
            if (result == ErrorCode.APP_LIST_NOT_FOUND) {
                // Response
                return getErrorResponse(HttpStatus.BAD_REQUEST, "The list doesn't exist.");
            }
            // A list that profiles still reference is refused with 403 and left in place.
            if (result == ErrorCode.APP_LIST_LINKED_TO_PROFILE) {
                // Response
                return getErrorResponse(HttpStatus.FORBIDDEN, "The list cannot be deleted because it is linked to profiles.");
            }
            if (result != 0) {
                throw new Exception("Unable to delete app blacklist (id: " + appListId + ")");
            }

            logger.info("App blacklist deleted successfully (id: " + appListId + ")");

            // Response
            return getResponse(HttpStatus.OK);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
