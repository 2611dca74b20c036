/*
 * Serves the console's group endpoints: listing groups and device ids, saving and deleting groups,
 * and assigning a profile to groups. Each endpoint calls EnDeCloudDataManager and turns its
 * returned list, object or integer result code into an HTTP status through the inherited
 * getResponse and getErrorResponse helpers. The write endpoints need an admin or manager role.
 * After a save, the devices whose group membership changed are pushed to the console status topic
 * on the request thread. After a profile assignment, the devices of the assigned groups are
 * refreshed and pushed on the job executor, and connected devices are also sent their profile
 * through their session. Failures in these pushes are logged and do not change the response
 * already chosen.
 */
package sw.programme.endecloudserver.controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.commons.collections4.CollectionUtils;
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

import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.manager.SessionManager;
import sw.programme.endecloudserver.model.DeviceJS;
import sw.programme.endecloudserver.model.DeviceTmp;
import sw.programme.endecloudserver.model.Group;
import sw.programme.endecloudserver.model.GroupConfigurationRequestData;
import sw.programme.endecloudserver.model.GroupJS;
import sw.programme.endecloudserver.model.GroupProfileAssignmentRequestData;
import sw.programme.endecloudserver.model.GroupSavingResult;
import sw.programme.endecloudserver.model.MessageDataResponse;
import sw.programme.endecloudserver.model.ProfileAG;
import sw.programme.endecloudserver.model.ResponseResult;
import sw.programme.endecloudserver.type.ErrorCode;
import sw.programme.endecloudserver.type.ServerCommand;

@RestController
public class ConsoleGroupRestController extends BaseRestController {

    private final Logger logger = LoggerFactory.getLogger(ConsoleGroupRestController.class);

    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;

    @Autowired
    private SimpMessagingTemplate messagingTemplate;

    /**
     * Named executor that assignProfile uses to run device refreshes and pushes off the request
     * thread.
     */
    @Autowired
    @Qualifier("jobExecutorService")
    private ExecutorService jobExecutorService;

    /**
     * Looks up a device's messaging session id by serial number, so a profile message can be
     * addressed to a connected device.
     */
    @Autowired
    private SessionManager sessionManager;

    /**
     * A null list from the manager counts as a failure and becomes 500, while an empty list is a
     * normal 200 with no groups.
     */
    @GetMapping("/console/groups")
    public ResponseEntity<ResponseResult> getGroups() {
        try {
            List<GroupJS> groupJSList = enDeCloudDataManager.executeGetGroupJSList();
            if (groupJSList == null) {
                throw new Exception("Unable to get all group js list");
            }

            return getResponse(HttpStatus.OK, groupJSList);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns the ids of devices outside every group. A null result means failure and gives 500,
     * while an empty list is returned as 200.
     */
    @GetMapping("/console/nongroup/device/ids")
    public ResponseEntity<ResponseResult> getNonGroupedDeviceIds() {
        try {
            List<Integer> deviceIds = enDeCloudDataManager.executeGetNonGroupedDeviceIdList();
            if (deviceIds == null) {
                throw new Exception("Unable to get non-grouped device id list");
            }

            return getResponse(HttpStatus.OK, deviceIds);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The path id must parse as a positive int. Text such as "abc" or "99999999999" (which
     * overflows int) fails parsing, and "0" or "-3" fail the sign check. Each of these gives 400
     * before the manager is called.
     */
    @GetMapping("/console/group/{id}/device/ids")
    public ResponseEntity<ResponseResult> getGroupDeviceIds(@PathVariable String id) {
        try {
            if (id == null || id.isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }

            int groupId;
            try {
                groupId = Integer.parseInt(id);
            } catch (Exception e) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            if (groupId <= 0) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }

            List<Integer> deviceIds = enDeCloudDataManager.executeGetGroupDeviceIdList(groupId);
            if (deviceIds == null) {
                throw new Exception("Unable to get group id list (id: " + groupId + ")");
            }

            return getResponse(HttpStatus.OK, deviceIds);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Treats groupId 0 as a new group and any other id as an edit of that group, with deviceIds as
     * the full new member list. The manager's result code chooses the HTTP answer. On success, the
     * changed devices are published before 200 is returned.
     */
    @PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
    @PutMapping("/console/group")
    public ResponseEntity<ResponseResult> saveGroup(@RequestBody GroupConfigurationRequestData requestData) {
        try {
            // Only the body and its device id array are checked here; group id and name problems
            // come back as manager result codes.
            if (requestData == null || requestData.getDeviceIds() == null) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }

            GroupSavingResult result = enDeCloudDataManager.executeSaveGroup(requestData.getGroupId(), requestData.getGroupName(), requestData.getDeviceIds());
            if (result == null) {
                throw new Exception("Unable to save group (result is null)");
            }

            int resultCode = result.getCode();

            // Known result codes become client errors. Any other nonzero code is thrown, and the
            // outer catch reports it as 500.
            if (resultCode == ErrorCode.INVALID_REQUEST_PARAMETER || resultCode == ErrorCode.GROUP_NOT_FOUND) {
                return getResponse(HttpStatus.BAD_REQUEST);
            } else if (resultCode == 1015) {
                return getErrorResponse(HttpStatus.FORBIDDEN, "EnDeCloud license has been expired. Please update license.");
            } else if (resultCode == ErrorCode.GROUP_NAME_EXISTED) {
                return getErrorResponse(HttpStatus.BAD_REQUEST, "Group name \"" + requestData.getGroupName() + "\" already exists.");
            } else if (resultCode == ErrorCode.DEVICE_NOT_FOUND) {
                return getErrorResponse(HttpStatus.BAD_REQUEST, "Fail to save group. Some device doesn't exist. Please try again.");
            } else if (resultCode != 0) {
                throw new Exception("Unable to save group (error: " + resultCode + ")");
            }

            // A zero code is accepted only together with a saved group object; without one the
            // request ends as 500.
            Group group = result.getGroup();
            if (group == null) {
                throw new Exception("Unable to save group (group is null)");
            }

            logger.info("Group saved successfully (name: " + group.getName() + ")");

            //Publish realtime device status
            try {
                // The save has already succeeded at this point, so this block is best effort. Any
                // failure is logged, the maps are reloaded, and the client still gets 200.
                int requestGroupId = requestData.getGroupId();

                List<DeviceJS> deviceJSList = enDeCloudDataManager.executeGetAllDeviceJSList();
                if (deviceJSList == null) {
                    throw new Exception("Unable to get all device js list");
                }

                // Indexes the freshly read devices by id so requested ids can be resolved. A
                // repeated id keeps the last entry read.
                Map<Integer, DeviceJS> deviceJSMap = new HashMap<>();
                for (DeviceJS deviceJS : deviceJSList) {
                    deviceJSMap.put(deviceJS.getId(), deviceJS);
                }

                //Find to-be-published device js list
                List<DeviceJS> toBePublishedDeviceJSList = new ArrayList<>();

                // For a new group, every requested device changed membership, so each one found in
                // the device list is published and unknown ids are skipped.
                if (requestGroupId == 0) { //Add new group
                    for (int deviceId : requestData.getDeviceIds()) {
                        if (deviceJSMap.containsKey(deviceId)) {
                            DeviceJS deviceJS = deviceJSMap.get(deviceId);
                            if (deviceJS != null) {
                                toBePublishedDeviceJSList.add(deviceJS);
                            }
                        }
                    }
                } else { //Edit existing group
                    // This lookup runs before reloadDeviceGroupMaps is called below. That order
                    // must be kept so the old list reflects the group as it was before the reload.
                    List<Integer> oldGroupDeviceIds = enDeCloudDataManager.getGroupDeviceIdsFromMap(requestGroupId);
                    List<Integer> newGroupDeviceIds = new ArrayList<>();
                    for (int deviceId : requestData.getDeviceIds()) {
                        newGroupDeviceIds.add(deviceId);
                    }

                    //Find the difference (disjoint list) between old group device id list and new group device id list
                    List<Integer> toBePublishedDeviceIds = new ArrayList<>(CollectionUtils.disjunction(oldGroupDeviceIds, newGroupDeviceIds));
                    // The published ids are the symmetric difference of the old and new lists. For
                    // example, old [1,2,3] and new [2,3,4] give [1,4]: device 1 left the group and
                    // device 4 joined, while devices 2 and 3 are not republished.
                    for (Integer deviceId : toBePublishedDeviceIds) {
                        if (!deviceJSMap.containsKey(deviceId)) {
                            continue;
                        }

                        DeviceJS deviceJS = deviceJSMap.get(deviceId);
                        if (deviceJS == null) {
                            continue;
                        }

                        toBePublishedDeviceJSList.add(deviceJS);
                    }
                }

                //Reload device group maps
                enDeCloudDataManager.reloadDeviceGroupMaps();

                //Publish device status (only if device js is changed)

                for (DeviceJS deviceJS : toBePublishedDeviceJSList) {
                    // Sends one message per affected device on the shared console status topic; an
                    // empty list sends nothing.
                    messagingTemplate.convertAndSend("/topic/console/device/status", deviceJS);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // Reloads again here so the group maps are refreshed even when the device read or
                // a publish threw, whether before or after the first reload.
                enDeCloudDataManager.reloadDeviceGroupMaps();
            }

            return getResponse(HttpStatus.OK);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Deletes a group by its positive path id. A group that still contains devices is refused with
     * 403, a missing group gets 400, and any other nonzero code becomes 500. Nothing is published
     * after a delete.
     */
    @PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
    @DeleteMapping("/console/group/{id}")
    public ResponseEntity<ResponseResult> deleteGroup(@PathVariable String id) {
        try {
            if (id == null || id.isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }

            int groupId;
            try {
                groupId = Integer.parseInt(id);
            } catch (Exception e) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            // Applies the same id rule as getGroupDeviceIds: "0", "-1" or non-numeric text give
            // 400 without calling the manager.
            if (groupId <= 0) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }

            int result = enDeCloudDataManager.executeDeleteGroup(groupId);

            if (result == ErrorCode.INVALID_REQUEST_PARAMETER) {
                return getResponse(HttpStatus.BAD_REQUEST);
            } else if (result == 1015) {
                return getErrorResponse(HttpStatus.FORBIDDEN, "EnDeCloud license has been expired. Please update license.");
            } else if (result == ErrorCode.GROUP_NOT_FOUND) {
                return getErrorResponse(HttpStatus.BAD_REQUEST, "Group doesn't exist.");
            } else if (result == ErrorCode.GROUP_CONTAINS_DEVICES) {
                return getErrorResponse(HttpStatus.FORBIDDEN, "The group cannot be deleted because it still contains devices.");
            } else if (result != 0) {
                throw new Exception("Unable to delete group (id: " + groupId + ")");
            }

            logger.info("Group deleted successfully (id: " + groupId + ")");

            return getResponse(HttpStatus.OK);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
    @PutMapping("/console/group/profile/assignment")
    public ResponseEntity<ResponseResult> assignProfile(@RequestBody GroupProfileAssignmentRequestData requestData) {
        try {
            // Only a null body or a null group id array is rejected here. An empty array still
            // reaches the manager, and its result code decides the outcome.
            if (requestData == null || requestData.getGroupIds() == null) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }

            int result = enDeCloudDataManager.executeAssignProfile(requestData.getProfileId(), requestData.getGroupIds());
            if (result == ErrorCode.INVALID_REQUEST_PARAMETER) {
                return getResponse(HttpStatus.BAD_REQUEST);
            } else if (result == 1015) {
                return getErrorResponse(HttpStatus.FORBIDDEN, "EnDeCloud license has been expired. Please update license.");
            } else if (result != 0) {
                throw new Exception("Unable to assign profile to group (profile id: " + requestData.getProfileId() + ", group ids: " + Arrays.toString(requestData.getGroupIds()) + ")");
            }

            logger.info("Profile assigned successfully (profile id: " + requestData.getProfileId() + ", group ids: " + Arrays.toString(requestData.getGroupIds()) + ")");

            // The task reads requestData's group ids again when it runs. Its exceptions are caught
            // and logged inside the task and never reach the client, which has already been
            // answered with 200.
            jobExecutorService.execute(() -> {
                try {
                    //Update realtime devices
                    List<DeviceJS> deviceJSList = enDeCloudDataManager.executeGetAllDeviceJSList();
                    if (deviceJSList == null) {
                        throw new Exception("Unable to get all device js list");
                    }

                    Map<Integer, DeviceJS> deviceJSMap = new HashMap<>();
                    for (DeviceJS deviceJS : deviceJSList) {
                        deviceJSMap.put(deviceJS.getId(), deviceJS);
                    }

                    List<DeviceJS> toBePublishedDeviceJSList = new ArrayList<>();
                    // Devices are gathered per requested group id, so a group id listed twice has
                    // its devices collected and published twice.
                    for (int groupId : requestData.getGroupIds()) {
                        List<Integer> deviceIds = enDeCloudDataManager.getGroupDeviceIdsFromMap(groupId);
                        for (Integer deviceId : deviceIds) {
                            if (!deviceJSMap.containsKey(deviceId)) {
                                continue;
                            }

                            DeviceJS deviceJS = deviceJSMap.get(deviceId);
                            if (deviceJS == null) {
                                continue;
                            }

                            toBePublishedDeviceJSList.add(deviceJS);

                            // Cached DeviceTmp entries are keyed by model and serial number.
                            // Copying the profile id from the freshly read DeviceJS brings the
                            // cache in line with the new assignment, and devices without a cached
                            // entry are left unchanged.
                            String deviceKey = enDeCloudDataManager.getDeviceKey(deviceJS.getModel(), deviceJS.getSerialNumber());
                            if (enDeCloudDataManager.deviceTmpMap.containsKey(deviceKey)) {
                                DeviceTmp deviceTmp = enDeCloudDataManager.deviceTmpMap.get(deviceKey);
                                if (deviceTmp != null) {
                                    deviceTmp.setPfid(deviceJS.getProfileId());
                                }
                            }
                        }
                    }

                    // Every collected device is published to the console. Only devices with a
                    // session id and a known profile also get a direct message.
                    for (DeviceJS deviceJS : toBePublishedDeviceJSList) {
                        messagingTemplate.convertAndSend("/topic/console/device/status", deviceJS);

                        String sessionId = sessionManager.getSessionId(deviceJS.getSerialNumber());
                        if (sessionId == null) {
                            continue;
                        }

                        ProfileAG profileAG = enDeCloudDataManager.getProfileAGFromMap(deviceJS.getProfileId());
                        if (profileAG == null) {
                            continue;
                        }

                        //Publish message to device
                        MessageDataResponse messageData = new MessageDataResponse(HttpStatus.OK.value(), HttpStatus.OK.name(), ServerCommand.PROFILE_INFO.name(), profileAG);
                        // Sends a PROFILE_INFO response with status 200 and the full profile to
                        // that session's /queue/server/response destination.
                        messagingTemplate.convertAndSendToUser(sessionId, "/queue/server/response", messageData);
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            });

            return getResponse(HttpStatus.OK);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
