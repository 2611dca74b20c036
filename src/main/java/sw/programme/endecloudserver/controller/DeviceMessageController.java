/*
 * Receives STOMP status messages from devices, keeps a per-device in-memory record in the data
 * manager's shared deviceTmpMap, and replies to each sender on its user queue. Two handlers take
 * the same status update in different payload shapes: a flat string map with short keys on the v2
 * mapping, and a typed message object on the other. Both load the device from storage the first
 * time it is seen, overwrite the cached fields, and register the device with the session manager
 * if its serial number has no session yet. They also broadcast a DeviceJS snapshot to the console
 * status topic at most about once a minute per device. A third handler takes remote control status
 * reports; when the status is enabled, it starts the remote control service and tells the waiting
 * console session to open its view.
 */
package sw.programme.endecloudserver.controller;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.annotation.SendToUser;
import org.springframework.stereotype.Controller;

import sw.programme.endecloudserver.constant.GeneralDefines;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.manager.SessionManager;
import sw.programme.endecloudserver.model.Device;
import sw.programme.endecloudserver.model.DeviceGeneralInfo;
import sw.programme.endecloudserver.model.DeviceJS;
import sw.programme.endecloudserver.model.DeviceStatusMessageData;
import sw.programme.endecloudserver.model.DeviceTmp;
import sw.programme.endecloudserver.model.MessageResponse;
import sw.programme.endecloudserver.model.Profile;
import sw.programme.endecloudserver.model.RemoteControlStatusMessageData;
import sw.programme.endecloudserver.service.RemoteControlService;
import sw.programme.endecloudserver.type.ConsoleCommand;
import sw.programme.endecloudserver.type.DeviceStatus;
import sw.programme.endecloudserver.type.FeatureSupport;
import sw.programme.endecloudserver.type.RemoteControlStatus;
import sw.programme.endecloudserver.type.ServerCommand;
import sw.programme.endecloudserver.util.RandomUtil;

@Controller
public class DeviceMessageController extends BaseMessageController {
    /**
     * Minimum gap in milliseconds (60 seconds) between two console broadcasts of the same device's
     * status.
     */
    private static final int MAX_TIME_DIFF_TOPIC_PUBLISHING = 60000;
    private final Logger logger = LoggerFactory.getLogger(DeviceMessageController.class);

    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;

    @Autowired
    private SimpMessagingTemplate messagingTemplate;

    @Autowired
    private SessionManager sessionManager;

    @Autowired
    private RemoteControlService remoteControlService;

    /**
     * Replies go to the sending user's "/queue/server/response" and always carry
     * ServerCommand.DEVICE_STATUS, including error replies.
     */
    @MessageMapping("/v2/update/device")
    @SendToUser("/queue/server/response")
    public MessageResponse updateDeviceStatusV2(@Payload Map<String, String> deviceParaMap,
                                                SimpMessageHeaderAccessor headerAccessor) {
        try {
            if (deviceParaMap == null) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.DEVICE_STATUS);
            }
            // Model and serial number are the only required keys, and together they form the cache
            // key.
            String model = deviceParaMap.get("mod");
            String serialNumber = deviceParaMap.get("sn");
            if (model == null || model.isEmpty() || serialNumber == null || serialNumber.isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.DEVICE_STATUS);
            }
            long currentTimeMillis = System.currentTimeMillis();
            String deviceKey = enDeCloudDataManager.getDeviceKey(model, serialNumber);
            // The cache is filled lazily: the first message from a device loads it from storage,
            // and a device with no stored record is rejected with 400 instead of being created.
            if (!enDeCloudDataManager.deviceTmpMap.containsKey(deviceKey)) {
                Device device = enDeCloudDataManager.executeGetDevice(model, serialNumber);
                if (device == null) {
                    return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.DEVICE_STATUS);
                }
                DeviceTmp deviceTmp = new DeviceTmp(device.getId(), device.getSerialNumber(), device.getModel(),
                        device.getOsName(), device.getOsVersion(), device.getOsCustomBuild(), device.getAgentVersion(),
                        device.getBatteryCapacity(), device.getWifiSignal(), device.getProfileId(), device.getIp(),
                        device.getFeatureSupport(), true, device.getAlias());
                enDeCloudDataManager.deviceTmpMap.put(deviceKey, deviceTmp);
            }
            // The cached entry is changed in place, so the new values are visible to any other
            // code that reads deviceTmpMap.
            DeviceTmp deviceTmp = enDeCloudDataManager.deviceTmpMap.get(deviceKey);
            deviceTmp.setOsnm(deviceParaMap.get("osnm"));
            deviceTmp.setOsver(deviceParaMap.get("osver"));
            deviceTmp.setOscb(deviceParaMap.get("oscb"));
            deviceTmp.setAgver(deviceParaMap.get("agver"));
            // The numeric keys btcap, wfsig, ftsp, ts and pfid must be present and must parse. A
            // missing or malformed value throws and the handler answers 500, after the string
            // fields above have already been overwritten.
            deviceTmp.setBtcap(Integer.parseInt(deviceParaMap.get("btcap")));
            deviceTmp.setWfsig(Integer.parseInt(deviceParaMap.get("wfsig")));
            deviceTmp.setIp(deviceParaMap.get("ip"));
            deviceTmp.setFtsp(Long.parseLong(deviceParaMap.get("ftsp")));
            deviceTmp.setTs(Long.parseLong(deviceParaMap.get("ts")));
            deviceTmp.setCols(deviceParaMap.get("cols"));
            deviceTmp.setCksum(deviceParaMap.get("cksum"));
            // Records the time the server received the message, separately from the device's own
            // "ts" value.
            deviceTmp.setTimeMillis(currentTimeMillis);
            deviceTmp.setConnected(true);
            deviceTmp.setAgpfid(Integer.parseInt(deviceParaMap.get("pfid")));

            // The session manager is looked up by serial number alone, without the model.
            String sessionId = sessionManager.getSessionId(serialNumber);
            // Devices the session manager already knows skip registration, so later messages do
            // not refresh the Device stored there.
            if (sessionId == null) {
                // Session not known to the session manager:
                // take the session id from the session attributes and register the device
                Map<String, Object> attributes = headerAccessor.getSessionAttributes();
                // If the attributes lack a sessionId, the device stays unregistered, but the cache
                // update and the broadcast still go ahead.
                if (attributes != null && attributes.containsKey("sessionId")) {
                    sessionId = (String) attributes.get("sessionId");
                    if (sessionId != null) {
                        Device device = new Device(serialNumber, model, deviceTmp.getOsnm(),
                                deviceTmp.getOsver(), deviceTmp.getOscb(), deviceTmp.getAgver(),
                                deviceTmp.getBtcap(), deviceTmp.getWfsig(), DeviceStatus.CONNECTED,
                                deviceTmp.getPfid(), "", deviceTmp.getIp(), deviceTmp.getFtsp(),
                                deviceTmp.getAlias());
                        device.setId(deviceTmp.getId());
                        // Registers a new Device built from the cached values with status
                        // CONNECTED, keyed by the session id taken from the WebSocket session
                        // attributes.
                        sessionManager.update(sessionId, device);
                    }
                }
            }

            // Example: a broadcast at 100000 ms with a 3000 ms offset stores 103000. A message at
            // 160000 gives a gap of 57000 and is not broadcast, while one at 163001 gives 60001
            // and is.
            if (currentTimeMillis - deviceTmp.getLastTopicPublishingTimeMillis() >
                    MAX_TIME_DIFF_TOPIC_PUBLISHING) {
                // Random offset of 0-5 seconds spreads out the status publishing of devices
                long offsetTimeMillis = RandomUtil.getRandomNumber(0, 5) * 1000;
                // The stored time is pushed forward by the offset, so the next broadcast waits 60
                // seconds plus that offset.
                deviceTmp.setLastTopicPublishingTimeMillis(currentTimeMillis + offsetTimeMillis);
                // The profile name goes into the broadcast; if no profile is returned for the
                // cached id, getName throws and the reply is 500.
                Profile profile = enDeCloudDataManager.getProfileFromMap(deviceTmp.getPfid());
                // Remote control support is read from one bit of the feature flags, so an ftsp of
                // 0 gives false.
                boolean supportRemoteControl = (deviceTmp.getFtsp() & FeatureSupport.REMOTE_CONTROL) > 0;
                // The broadcast timestamp is the server receive time, formatted with the shared
                // date format.
                String timestamp = GeneralDefines.GENERAL_DATE_FORMAT.format(new Date(currentTimeMillis));
                String groupName = enDeCloudDataManager.getDeviceGroupNameFromMap(deviceTmp.getId());
                DeviceJS deviceJS = new DeviceJS(deviceTmp.getId(), deviceTmp.getSn(), deviceTmp.getMod(),
                        deviceTmp.getOsnm(), deviceTmp.getOsver(), deviceTmp.getOscb(), deviceTmp.getAgver(),
                        deviceTmp.getBtcap(), deviceTmp.getWfsig(), DeviceStatus.CONNECTED.getId(),
                        deviceTmp.getPfid(), profile.getName(), timestamp, deviceTmp.getIp(),
                        supportRemoteControl, deviceTmp.getAlias(), groupName);
                // Goes to every console subscribed to the topic, unlike the per-user reply
                // returned below.
                messagingTemplate.convertAndSend("/topic/console/device/status", deviceJS);
            }
            // Add device general information to response
            DeviceGeneralInfo deviceGeneralInfo = new DeviceGeneralInfo(GeneralDefines.DATA_VERSION, deviceTmp.getAlias());
            // Every successful reply carries GeneralDefines.DATA_VERSION and the device's cached
            // alias.
            return getResponse(HttpStatus.OK, ServerCommand.DEVICE_STATUS, deviceGeneralInfo);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return getResponse(HttpStatus.INTERNAL_SERVER_ERROR, ServerCommand.DEVICE_STATUS);
    }

    /**
     * Variant without the v2 prefix that takes a typed payload; it follows the same flow but fills
     * fewer fields.
     */
    @MessageMapping("/update/device")
    @SendToUser("/queue/server/response")
    public MessageResponse updateDeviceStatus(@Payload DeviceStatusMessageData deviceStatusMessageData,
                                              SimpMessageHeaderAccessor headerAccessor) {
        try {
            if (deviceStatusMessageData == null) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.DEVICE_STATUS);
            }
            if (deviceStatusMessageData.getModel() == null || deviceStatusMessageData.getModel().isEmpty() ||
                    deviceStatusMessageData.getSerialNumber() == null || deviceStatusMessageData.getSerialNumber().isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.DEVICE_STATUS);
            }
            long currentTimeMillis = System.currentTimeMillis();
            String deviceKey = enDeCloudDataManager.getDeviceKey(deviceStatusMessageData.getModel(),
                    deviceStatusMessageData.getSerialNumber());
            // Same lazy load as the v2 handler; an unknown model and serial pair is answered with
            // 400.
            if (!enDeCloudDataManager.deviceTmpMap.containsKey(deviceKey)) {
                Device device = enDeCloudDataManager.executeGetDevice(deviceStatusMessageData.getModel(),
                        deviceStatusMessageData.getSerialNumber());
                if (device == null) {
                    return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.DEVICE_STATUS);
                }
                DeviceTmp deviceTmp = new DeviceTmp(device.getId(), device.getSerialNumber(), device.getModel(),
                        device.getOsName(), device.getOsVersion(), device.getOsCustomBuild(), device.getAgentVersion(),
                        device.getBatteryCapacity(), device.getWifiSignal(), device.getProfileId(), device.getIp(),
                        device.getFeatureSupport(), true, device.getAlias());
                enDeCloudDataManager.deviceTmpMap.put(deviceKey, deviceTmp);
            }
            DeviceTmp deviceTmp = enDeCloudDataManager.deviceTmpMap.get(deviceKey);
            deviceTmp.setOsnm(deviceStatusMessageData.getOsName());
            deviceTmp.setOsver(deviceStatusMessageData.getOsVersion());
            deviceTmp.setOscb(deviceStatusMessageData.getOsCustomBuild());
            deviceTmp.setAgver(deviceStatusMessageData.getAgentVersion());
            deviceTmp.setBtcap(deviceStatusMessageData.getBatteryCapacity());
            deviceTmp.setWfsig(deviceStatusMessageData.getWifiSignal());
            // This payload has no IP or feature flags, so both are blanked, and every broadcast
            // from this path reports remote control as unsupported.
            deviceTmp.setIp("");
            deviceTmp.setFtsp(0L);
            // Unlike the v2 handler, the "cols" and "ts" fields are not set here and keep whatever
            // the cached entry already held.
            deviceTmp.setCksum(deviceStatusMessageData.getChecksum());
            deviceTmp.setTimeMillis(currentTimeMillis);
            deviceTmp.setConnected(true);
            deviceTmp.setAgpfid(deviceStatusMessageData.getProfileId());

            // Keyed by serial number alone, as in the v2 handler.
            String sessionId = sessionManager.getSessionId(deviceStatusMessageData.getSerialNumber());
            if (sessionId == null) {
                // Session not known to the session manager:
                // take the session id from the session attributes and register the device
                Map<String, Object> attributes = headerAccessor.getSessionAttributes();
                if (attributes != null && attributes.containsKey("sessionId")) {
                    sessionId = (String) attributes.get("sessionId");
                    if (sessionId != null) {
                        Device device = new Device(deviceStatusMessageData.getSerialNumber(), deviceStatusMessageData.getModel(),
                                deviceTmp.getOsnm(), deviceTmp.getOsver(), deviceTmp.getOscb(), deviceTmp.getAgver(),
                                deviceTmp.getBtcap(), deviceTmp.getWfsig(), DeviceStatus.CONNECTED, deviceTmp.getPfid(),
                                "", deviceTmp.getIp(), deviceTmp.getFtsp(), deviceTmp.getAlias());
                        device.setId(deviceTmp.getId());
                        sessionManager.update(sessionId, device);
                    }
                }
            }

            // Same throttle as the v2 handler, sharing the per-device publishing time, so updates
            // on either mapping count toward the same 60-second gap.
            if (currentTimeMillis - deviceTmp.getLastTopicPublishingTimeMillis() >
                    MAX_TIME_DIFF_TOPIC_PUBLISHING) {
                // Random offset of 0-5 seconds spreads out the status publishing of devices
                long offsetTimeMillis = RandomUtil.getRandomNumber(0, 5) * 1000;
                deviceTmp.setLastTopicPublishingTimeMillis(currentTimeMillis + offsetTimeMillis);
                Profile profile = enDeCloudDataManager.getProfileFromMap(deviceTmp.getPfid());
                boolean supportRemoteControl = (deviceTmp.getFtsp() & FeatureSupport.REMOTE_CONTROL) > 0;
                String timestamp = GeneralDefines.GENERAL_DATE_FORMAT.format(new Date(currentTimeMillis));
                String groupName = enDeCloudDataManager.getDeviceGroupNameFromMap(deviceTmp.getId());
                DeviceJS deviceJS = new DeviceJS(deviceTmp.getId(), deviceTmp.getSn(), deviceTmp.getMod(),
                        deviceTmp.getOsnm(), deviceTmp.getOsver(), deviceTmp.getOscb(), deviceTmp.getAgver(),
                        deviceTmp.getBtcap(), deviceTmp.getWfsig(), DeviceStatus.CONNECTED.getId(),
                        deviceTmp.getPfid(), profile.getName(), timestamp, deviceTmp.getIp(),
                        supportRemoteControl, deviceTmp.getAlias(), groupName);
                messagingTemplate.convertAndSend("/topic/console/device/status", deviceJS);
            }
            // Add device general information to response
            DeviceGeneralInfo deviceGeneralInfo = new DeviceGeneralInfo(GeneralDefines.DATA_VERSION, deviceTmp.getAlias());
            return getResponse(HttpStatus.OK, ServerCommand.DEVICE_STATUS, deviceGeneralInfo);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return getResponse(HttpStatus.INTERNAL_SERVER_ERROR, ServerCommand.DEVICE_STATUS);
    }

    /**
     * Handles remote control status reports from a device. Only ENABLED triggers any action; any
     * other status except UNKNOWN is simply acknowledged with 200.
     */
    @MessageMapping("/update/remote/control/status")
    @SendToUser("/queue/server/response")
    public MessageResponse updateDeviceStatus(@Payload RemoteControlStatusMessageData messageData) {
        try {
            if (messageData == null) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.REMOTE_CONTROL_STATUS);
            }
            if (messageData.getSerialNumber() == null || messageData.getSerialNumber().isEmpty() ||
                    messageData.getModel() == null || messageData.getModel().isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.REMOTE_CONTROL_STATUS);
            }
            RemoteControlStatus remoteControlStatus =
                    RemoteControlStatus.valueOf(messageData.getRemoteControlStatus());
            // An UNKNOWN status is refused with 400.
            if (remoteControlStatus == RemoteControlStatus.UNKNOWN) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.REMOTE_CONTROL_STATUS);
            }
            // Enabling requires RemoteControlService to already hold a console session id and a
            // target device. The reporting device must match that target by both model and serial
            // number.
            if (remoteControlStatus == RemoteControlStatus.ENABLED) {
                String consoleSessionId = remoteControlService.getConsoleSessionId();
                if (consoleSessionId == null) {
                    logger.error("Console session id is null");
                    return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.REMOTE_CONTROL_STATUS);
                }
                Device device = remoteControlService.getDevice();
                if (device == null) {
                    logger.error("Remote control device is null");
                    return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.REMOTE_CONTROL_STATUS);
                }
                if (!messageData.getModel().equals(device.getModel()) ||
                        !messageData.getSerialNumber().equals(device.getSerialNumber())) {
                    logger.error("Remote control device not match");
                    return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.REMOTE_CONTROL_STATUS);
                }
                // The service is started only after every check passes; a failed start answers
                // 500, and the console is not notified.
                if (!remoteControlService.startService()) {
                    throw new Exception("Unable to start remote control service");
                }
                // Tell the console user to show the remote control view
                HttpStatus status = HttpStatus.OK;
                MessageResponse response = new MessageResponse(status.value(), status.name(),
                        ConsoleCommand.SHOW_REMOTE_CONTROL.name());
                // Sent to the console's session, not to the reporting device, on a different queue
                // from the device reply.
                messagingTemplate.convertAndSendToUser(consoleSessionId, "/queue/console/server/response", response);
            }
            // The device's own acknowledgement follows the console message.
            return getResponse(HttpStatus.OK, ServerCommand.REMOTE_CONTROL_STATUS);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return getResponse(HttpStatus.INTERNAL_SERVER_ERROR, ServerCommand.REMOTE_CONTROL_STATUS);
    }
}
