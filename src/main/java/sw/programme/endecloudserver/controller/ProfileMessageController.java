/*
 * Handles device messages that arrive over Spring's STOMP messaging and answers each on the
 * caller's "/queue/server/response" queue: profile lookups by device or by profile id, deployment
 * progress reports, and queries for the latest deployment record. Each handler builds the same
 * in-memory device key from model and serial number and reads or writes two maps held by the data
 * manager: deviceTmpMap for cached device details and deviceDeploymentTmpMap for live deployment
 * progress. Progress written by profileDeployStatus is later preferred by
 * getLatestDeploymentRecord over the stored record. Progress is also pushed to
 * "/topic/console/deploy/status", with a per-device throttle.
 */
package sw.programme.endecloudserver.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.annotation.SendToUser;
import org.springframework.stereotype.Controller;

import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.model.DeployRecord;
import sw.programme.endecloudserver.model.DeployRecordAG;
import sw.programme.endecloudserver.model.DeploymentRecordQueryMessageData;
import sw.programme.endecloudserver.model.DeploymentStatusMessageData;
import sw.programme.endecloudserver.model.Device;
import sw.programme.endecloudserver.model.DeviceDeployRecordJS;
import sw.programme.endecloudserver.model.DeviceDeploymentTmp;
import sw.programme.endecloudserver.model.DeviceTmp;
import sw.programme.endecloudserver.model.MessageResponse;
import sw.programme.endecloudserver.model.ProfileAG;
import sw.programme.endecloudserver.model.ProfileStatusMessageData;
import sw.programme.endecloudserver.type.DeploymentStatus;
import sw.programme.endecloudserver.type.ServerCommand;

@Controller
public class ProfileMessageController extends BaseMessageController {

    private final Logger logger = LoggerFactory.getLogger(ProfileMessageController.class);
    /**
     * Minimum gap in milliseconds between two console topic publishes for one device, unless the
     * status is SUCCESS or FAIL. For example, with the last publish at 10,000 ms, a report at
     * 14,000 ms gives a gap of 4,000, which is not over 5,000, so nothing is published; a report
     * at 15,001 ms is published.
     */
    private static final int MAX_TIME_DIFF_TOPIC_PUBLISHING = 5000;

    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;
    @Autowired
    private SimpMessagingTemplate messagingTemplate;

    /**
     * Finds the device's profile id, first from the cached DeviceTmp and then from
     * executeGetDevice, and returns that profile's ProfileAG. Missing fields give BAD_REQUEST. A
     * missing device or profile is thrown inside the try, so it ends as INTERNAL_SERVER_ERROR.
     */
    @MessageMapping("/v2/get/profile")
    @SendToUser("/queue/server/response")
    public MessageResponse getProfileStatusV2(@Payload ProfileStatusMessageData messageData) {

        try {

            if(messageData.getModel() == null || messageData.getModel().isEmpty() ||
                    messageData.getSerialNumber() == null || messageData.getSerialNumber().isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.PROFILE_INFO);
            }

            String deviceKey = enDeCloudDataManager.getDeviceKey(messageData.getModel(), messageData.getSerialNumber());
            // Zero means no profile id has been found yet; a cached pfid of 0 also falls through
            // to the device lookup below.
            int profileId = 0;

            if(enDeCloudDataManager.deviceTmpMap.containsKey(deviceKey)) {

                DeviceTmp deviceTmp = enDeCloudDataManager.deviceTmpMap.get(deviceKey);

                if(deviceTmp != null) {
                    profileId = deviceTmp.getPfid();
                }
            }

            // Fallback to the device lookup when the cache has no entry for this key or holds no
            // usable profile id.
            if(profileId == 0) {

                Device device = enDeCloudDataManager.executeGetDevice(messageData.getModel(), messageData.getSerialNumber());

                if(device == null) {
                    throw new Exception("Unable to get device (sn: " + messageData.getSerialNumber() + ")");
                }

                profileId = device.getProfileId();
            }

            ProfileAG profileAG = enDeCloudDataManager.getProfileAGFromMap(profileId);

            if(profileAG == null) {
                throw new Exception("Unable to get profile ag (profile id: " + profileId + ")");
            }

            return getResponse(HttpStatus.OK, ServerCommand.PROFILE_INFO, profileAG);

        } catch (Exception e) {
            // Every exception, including the ones thrown above for missing data, is logged here
            // and falls through to the 500 response.
            logger.error(e.getMessage(), e);
        }

        return getResponse(HttpStatus.INTERNAL_SERVER_ERROR, ServerCommand.PROFILE_INFO);
    }

    /**
     * Looks up a profile directly by the numeric id in the destination path, for example
     * "/get/profile/12" gives profile 12.
     */
    @MessageMapping("/get/profile/{id}")
    @SendToUser("/queue/server/response")
    public MessageResponse getProfileStatus(@DestinationVariable String id, SimpMessageHeaderAccessor headerAccessor) {

        try {

            if(id == null || id.isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.PROFILE_INFO);
            }

            int profileId;

            // Parse failures are answered here with BAD_REQUEST, so text such as "abc" never
            // reaches the outer catch and its 500 response.
            try {
                profileId = Integer.parseInt(id);
            } catch (Exception e) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.PROFILE_INFO);
            }

            // A profile id of 0 is rejected as a bad request, since getProfileStatusV2 also treats
            // 0 as "no profile".
            if(profileId == 0) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.PROFILE_INFO);
            }

            ProfileAG profileAG = enDeCloudDataManager.getProfileAGFromMap(profileId);

            if(profileAG == null) {
                throw new Exception("Unable to get profile ag (profile id: " + profileId + ")");
            }

            return getResponse(HttpStatus.OK, ServerCommand.PROFILE_INFO, profileAG);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return getResponse(HttpStatus.INTERNAL_SERVER_ERROR, ServerCommand.PROFILE_INFO);
    }

    /**
     * Records a device's latest deployment report in memory, optionally publishes it to the
     * console topic, and echoes the report's updateId in the reply.
     */
    @MessageMapping("/update/deployment")
    @SendToUser("/queue/server/response")
    public MessageResponse profileDeployStatus(@Payload DeploymentStatusMessageData messageData) {

        try {

            if(messageData == null) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.UPDATE_DEPLOYMENT);
            }

            if(messageData.getModel() == null || messageData.getModel().isEmpty() ||
                    messageData.getSerialNumber() == null || messageData.getSerialNumber().isEmpty() ||
                    messageData.getUpdateId() == null || messageData.getUpdateId().isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.UPDATE_DEPLOYMENT);
            }

            long currentTimeMillis = System.currentTimeMillis();
            String deviceKey = enDeCloudDataManager.getDeviceKey(messageData.getModel(), messageData.getSerialNumber());
            DeviceDeploymentTmp deviceDeploymentTmp;

            // Creates the device's entry on its first report, so the get below and later record
            // queries always find one.
            if(!enDeCloudDataManager.deviceDeploymentTmpMap.containsKey(deviceKey)) {

                deviceDeploymentTmp = new DeviceDeploymentTmp(messageData.getSerialNumber(), messageData.getModel());
                enDeCloudDataManager.deviceDeploymentTmpMap.put(deviceKey, deviceDeploymentTmp);
            }

            // valueOf throws for a status name that is not a DeploymentStatus constant; the catch
            // turns that into a 500 reply that still carries the updateId.
            DeploymentStatus deploymentStatus = DeploymentStatus.valueOf(messageData.getStatus());
            deviceDeploymentTmp = enDeCloudDataManager.deviceDeploymentTmpMap.get(deviceKey);
            deviceDeploymentTmp.setProfileId(messageData.getProfileId());
            deviceDeploymentTmp.setProfileRevisionId(messageData.getProfileRevisionId());
            deviceDeploymentTmp.setStatus(deploymentStatus);
            deviceDeploymentTmp.setProgress(messageData.getProgress());
            deviceDeploymentTmp.setUpdateId(messageData.getUpdateId());
            // The time the latest report arrived, which is separate from the last publish time
            // used by the throttle below.
            deviceDeploymentTmp.setTimeMillis(currentTimeMillis);

            // Publishes when the throttle gap has passed, or always for the final SUCCESS and FAIL
            // states so the console never misses the outcome.
            if(currentTimeMillis - deviceDeploymentTmp.getLastTopicPublishingTimeMillis() > MAX_TIME_DIFF_TOPIC_PUBLISHING ||
                    deploymentStatus == DeploymentStatus.SUCCESS ||
                    deploymentStatus == DeploymentStatus.FAIL) {

                // The console message needs the device id and OS details from the cached
                // DeviceTmp. Without a cached entry nothing is sent and the last publish time
                // stays unchanged, so the next report tries again.
                DeviceTmp deviceTmp = enDeCloudDataManager.deviceTmpMap.get(deviceKey);

                if(deviceTmp != null) {

                    // The publish time is updated before sending, so the next report is measured
                    // from this attempt.
                    deviceDeploymentTmp.setLastTopicPublishingTimeMillis(currentTimeMillis);

                    DeviceDeployRecordJS deviceDeployRecordJS = new DeviceDeployRecordJS(deviceTmp.getId(),
                            deviceDeploymentTmp.getSerialNumber(),
                            deviceDeploymentTmp.getModel(),
                            deviceTmp.getOsnm(),
                            deviceTmp.getOsver(),
                            deviceDeploymentTmp.getProfileRevisionId(),
                            deviceDeploymentTmp.getStatus().getId(),
                            deviceDeploymentTmp.getProgress());

                    messagingTemplate.convertAndSend("/topic/console/deploy/status", deviceDeployRecordJS);
                }
            }

            return getResponse(HttpStatus.OK, ServerCommand.UPDATE_DEPLOYMENT, messageData.getUpdateId());

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        // When the updateId is known, it is still echoed on failure so the device can match the
        // error to its request.
        if(messageData != null && messageData.getUpdateId() != null) {
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR, ServerCommand.UPDATE_DEPLOYMENT, messageData.getUpdateId());
        }

        return getResponse(HttpStatus.INTERNAL_SERVER_ERROR, ServerCommand.UPDATE_DEPLOYMENT);
    }

    /**
     * Returns the latest deployment state: the stored record, replaced by the in-memory progress
     * when that is for the same or a newer profile revision.
     */
    @MessageMapping("/get/latest/deployment/record")
    @SendToUser("/queue/server/response")
    public MessageResponse getLatestDeploymentRecord(@Payload DeploymentRecordQueryMessageData messageData) {

        try {

            if(messageData == null) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.LATEST_DEPLOY_RECORD);
            }

            if(messageData.getModel() == null || messageData.getModel().isEmpty() ||
                    messageData.getSerialNumber() == null || messageData.getSerialNumber().isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.LATEST_DEPLOY_RECORD);
            }

            DeployRecord deployRecord = enDeCloudDataManager.executeGetDeployRecord(messageData.getModel(), messageData.getSerialNumber());

            // A device with no stored record gets a 500 reply even if in-memory progress exists
            // for it.
            if(deployRecord == null) {
                throw new Exception("Unable to get deploy record (model: " + messageData.getModel() + ", sn: " + messageData.getSerialNumber() + ")");
            }

            int lastDeployProfileRevisionId = deployRecord.getProfileRevisionId();
            DeploymentStatus lastDeployStatus = deployRecord.getStatus();
            int lastDeployProgress = deployRecord.getProgress();

            String deviceKey = enDeCloudDataManager.getDeviceKey(messageData.getModel(), messageData.getSerialNumber());

            if(enDeCloudDataManager.deviceDeploymentTmpMap.containsKey(deviceKey)) {

                DeviceDeploymentTmp deviceDeploymentTmp = enDeCloudDataManager.deviceDeploymentTmpMap.get(deviceKey);

                // For example, a stored revision 3 with cached revision 4 or 3 returns the cached
                // status and progress, while a cached revision 2 keeps the stored values.
                if(deviceDeploymentTmp.getProfileRevisionId() >= deployRecord.getProfileRevisionId()) {

                    lastDeployProfileRevisionId = deviceDeploymentTmp.getProfileRevisionId();
                    lastDeployStatus = deviceDeploymentTmp.getStatus();
                    lastDeployProgress = deviceDeploymentTmp.getProgress();
                }
            }

            // The status goes out as its numeric id, not as its enum name.
            DeployRecordAG deployRecordAG = new DeployRecordAG(lastDeployProfileRevisionId, lastDeployStatus.getId(), lastDeployProgress);

            return getResponse(HttpStatus.OK, ServerCommand.LATEST_DEPLOY_RECORD, deployRecordAG);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return getResponse(HttpStatus.INTERNAL_SERVER_ERROR, ServerCommand.LATEST_DEPLOY_RECORD);
    }
}
