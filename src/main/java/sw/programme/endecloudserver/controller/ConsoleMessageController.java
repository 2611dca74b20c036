/*
 * Handles two STOMP messages from an admin or manager console that drive remote control of one
 * device through the shared RemoteControlService. A start request checks that the service is idle
 * and that the device supports remote control, is online and has a session. It then stores the
 * console session id and the device in the service and pushes a START_REMOTE_CONTROL command, with
 * the device's feature check, to that device's user queue. A stop request is accepted only for the
 * device the service holds, so it must follow a start; it calls stopService and pushes
 * STOP_REMOTE_CONTROL with the device check. A time-update message records the console's timestamp
 * in the service and forwards it to the controlled device, while each handler answers the console
 * on its own user queue through getResponse or getErrorResponse.
 */
package sw.programme.endecloudserver.controller;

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

import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.manager.SessionManager;
import sw.programme.endecloudserver.model.Device;
import sw.programme.endecloudserver.model.DeviceCheck;
import sw.programme.endecloudserver.model.DeviceTmp;
import sw.programme.endecloudserver.model.FeatureCheck;
import sw.programme.endecloudserver.model.MessageDataResponse;
import sw.programme.endecloudserver.model.MessageResponse;
import sw.programme.endecloudserver.model.RemoteControlActionMessageData;
import sw.programme.endecloudserver.model.RemoteControlReportData;
import sw.programme.endecloudserver.model.RemoteControlReportMessageData;
import sw.programme.endecloudserver.service.RemoteControlService;
import sw.programme.endecloudserver.type.DeviceCommand;
import sw.programme.endecloudserver.type.DeviceStatus;
import sw.programme.endecloudserver.type.EnDeCloudException;
import sw.programme.endecloudserver.type.ErrorCode;
import sw.programme.endecloudserver.type.ServerCommand;
import sw.programme.endecloudserver.type.UserRole;

@Controller
public class ConsoleMessageController extends BaseMessageController {
    /**
     * Action strings accepted from the console; any other value ends in a 400 that reports
     * ServerCommand.UNKNOWN.
     */
    private static final String REMOTE_CONTROL_ACTION_START = "start";
    private static final String REMOTE_CONTROL_ACTION_STOP = "stop";
    private final Logger logger = LoggerFactory.getLogger(ConsoleMessageController.class);
    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;
    @Autowired
    private SessionManager sessionManager;
    @Autowired
    private SimpMessagingTemplate messagingTemplate;
    /**
     * Holds the remote-control state that both handlers share (console session id, device, last
     * update time); a new start is refused while it reports running.
     */
    @Autowired
    private RemoteControlService remoteControlService;

    /**
     * Message Controller (Console ---> Server)
     * Perform Remote Control
     **/
    @MessageMapping(value = "/perform/remote/control")
    @SendToUser("/queue/console/server/response")
    public MessageResponse updateDeviceStatus(@Payload RemoteControlActionMessageData messageData,
                                              SimpMessageHeaderAccessor headerAccessor) {
        // Starts as UNKNOWN, so every rejection before the action is parsed reports UNKNOWN back
        // to the console; only a recognised action reassigns it.
        ServerCommand serverCommand = ServerCommand.UNKNOWN;

        try {
            // Check whether console user is admin or manager role
            if (!UserRole.isAdminOrManagerRole(headerAccessor)) {
                return getResponse(HttpStatus.FORBIDDEN, serverCommand);
            }
            // Check message data is null
            if (messageData == null) {
                return getResponse(HttpStatus.BAD_REQUEST, serverCommand);
            }
            // Check for valid remote control action
            if (messageData.getAction() == null ||
                    messageData.getAction().isEmpty() || messageData.getDeviceId() <= 0) {
                return getResponse(HttpStatus.BAD_REQUEST, serverCommand);
            }
            String action = messageData.getAction();
            // Matching is exact and case-sensitive: "Start" or " start" leaves the command UNKNOWN
            // and gets the 400 below.
            if (action.equals(REMOTE_CONTROL_ACTION_START)) {
                serverCommand = ServerCommand.START_REMOTE_CONTROL;
            } else if (action.equals(REMOTE_CONTROL_ACTION_STOP)) {
                serverCommand = ServerCommand.STOP_REMOTE_CONTROL;
            }
            if (serverCommand == ServerCommand.UNKNOWN) {
                return getResponse(HttpStatus.BAD_REQUEST, serverCommand);
            }
            // Find device
            Device device = enDeCloudDataManager.executeGetDeviceById(messageData.getDeviceId());
            // A missing device is thrown rather than returned, so the catch logs it and answers
            // 500.
            if (device == null) {
                throw new Exception("Unable to get device (id: " + messageData.getDeviceId() + ")");
            }
            if (serverCommand == ServerCommand.START_REMOTE_CONTROL) {
                // Check whether remote control service can be started
                if (remoteControlService.isServiceRunning()) {
                    return getErrorResponse(HttpStatus.FORBIDDEN, serverCommand, "Remote control service is being used.");
                }
                // Check whether it supports remote control
                if (!device.isRemoteControlSupported()) {
                    return getErrorResponse(HttpStatus.FORBIDDEN, serverCommand, "This device does not support remote control presently.");
                }
                // The feature check is fetched here because it is the payload of the start command
                // sent to the device.
                FeatureCheck featureCheck = enDeCloudDataManager.getFeatureCheck(device);
                // Get Console Session Id
                Map<String, Object> attributes = headerAccessor.getSessionAttributes();
                // The console's session id comes from the WebSocket session attributes under the
                // key sessionId; a missing key or a null value is treated as a server error (500).
                if (attributes == null || !attributes.containsKey("sessionId")) {
                    throw new Exception("Unable to get console session id");
                }
                String consoleSessionId = (String) attributes.get("sessionId");
                if (consoleSessionId == null) {
                    throw new Exception("Unable to get console session id");
                }
                // Check whether it's connected
                boolean deviceOnline = (device.getStatus() == DeviceStatus.CONNECTED);
                if (!deviceOnline) {
                    String deviceKey = enDeCloudDataManager.getDeviceKey(device.getModel(), device.getSerialNumber());
                    // Check whether it's connected (deviceTmpMap)
                    if (enDeCloudDataManager.deviceTmpMap.containsKey(deviceKey)) {
                        DeviceTmp deviceTmp = enDeCloudDataManager.deviceTmpMap.get(deviceKey);
                        if (deviceTmp != null) {
                            deviceOnline = deviceTmp.isConnected();
                        }
                    }
                }
                if (!deviceOnline) {
                    return getErrorResponse(HttpStatus.BAD_REQUEST, serverCommand, "Device is offline");
                }
                // Check device address
                String deviceIp = device.getIp();
                if (deviceIp == null || deviceIp.isEmpty()) {
                    return getErrorResponse(HttpStatus.BAD_REQUEST, serverCommand, "Device address not found");
                }
                // Get Device Session Id
                String deviceSessionId = sessionManager.getSessionId(device.getSerialNumber());
                if (deviceSessionId == null) {
                    throw new Exception("Unable to get session id (sn: " + device.getSerialNumber() + ")");
                }
                // Set Console Session Id, Device
                remoteControlService.setConsoleSessionId(consoleSessionId);
                remoteControlService.setDevice(device);
                HttpStatus status = HttpStatus.OK;
                MessageDataResponse data = new MessageDataResponse(status.value(), status.name(),
                        DeviceCommand.START_REMOTE_CONTROL.name(), featureCheck);
                // The command goes to the device's queue; the console's own reply is the OK
                // returned at the end.
                messagingTemplate.convertAndSendToUser(deviceSessionId, "/queue/server/response", data);
            } else {
                 /*
                    Stop Remote Control
                 */
                Device remoteControlDevice = remoteControlService.getDevice();
                if (remoteControlDevice == null) {
                    return getResponse(HttpStatus.BAD_REQUEST, serverCommand);
                }
                if (!device.getModel().equals(remoteControlDevice.getModel()) ||
                        !device.getSerialNumber().equals(remoteControlDevice.getSerialNumber())) {
                    return getResponse(HttpStatus.BAD_REQUEST, serverCommand);
                }
                // Stop Service
                if (!remoteControlService.stopService()) {
                    throw new Exception("Unable to stop remote control");
                }
                // Get Device Session Id
                String deviceSessionId = sessionManager.getSessionId(device.getSerialNumber());
                if (deviceSessionId == null) {
                    throw new Exception("Unable to get session id (sn: " + device.getSerialNumber() + ")");
                }
                DeviceCheck deviceCheck = enDeCloudDataManager.getDeviceCheck(device);
                HttpStatus status = HttpStatus.OK;
                MessageDataResponse parcel = new MessageDataResponse(status.value(), status.name(),
                        DeviceCommand.STOP_REMOTE_CONTROL.name(), deviceCheck);
                messagingTemplate.convertAndSendToUser(deviceSessionId, "/queue/server/response", parcel);
            }
            return getResponse(HttpStatus.OK, serverCommand);
        } catch (Exception e) {
            // EnDeCloudException codes are translated: invalid parameter and device-not-found
            // become 400, the literal code 1015 becomes 403 with the license message, and any
            // other code becomes 500. Other exceptions are logged with their stack trace and also
            // answer 500.
            if (e instanceof EnDeCloudException) {
                EnDeCloudException enDeCloudException = (EnDeCloudException) e;
                int errorCode = enDeCloudException.getErrorCode();
                logger.error(enDeCloudException.getMessage() + " (error code: " + errorCode + ")");
                if (errorCode == ErrorCode.INVALID_REQUEST_PARAMETER) {
                    return getResponse(HttpStatus.BAD_REQUEST, serverCommand);
                }
                if (errorCode == ErrorCode.DEVICE_NOT_FOUND) {
                    return getResponse(HttpStatus.BAD_REQUEST, serverCommand);
                }
                if (errorCode == 1015) {
                    return getErrorResponse(HttpStatus.FORBIDDEN, serverCommand, "EnDeCloud license has been expired. Please update license.");
                }
                return getResponse(HttpStatus.INTERNAL_SERVER_ERROR, serverCommand);
            }
            logger.error(e.toString(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR, serverCommand);
        }
    }

    /**
     * Message Controller (Console ---> Server)
     * Remote Control Report (Time Update Result), which screen time expanded
     **/
    @MessageMapping(value = "/update/remote/control/time")
    @SendToUser("/queue/console/server/response")
    public MessageResponse remoteControlReport(@Payload RemoteControlReportMessageData messageData,
                                               SimpMessageHeaderAccessor headerAccessor) {
        try {
            // Check whether console user is admin or manager role
            if (!UserRole.isAdminOrManagerRole(headerAccessor)) {
                return getResponse(HttpStatus.FORBIDDEN, ServerCommand.REMOTE_CONTROL_REPORT);
            }
            // Check message data is null
            if (messageData == null) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.REMOTE_CONTROL_REPORT);
            }
            // Invalid time millis
            if (messageData.getTimeMillis() == 0) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.REMOTE_CONTROL_REPORT);
            }
            // Set Last Update Time from console
            remoteControlService.setLastUpdateTimeMillis(messageData.getTimeMillis());
            // Remote Control Device
            Device device = remoteControlService.getDevice();
            // With no controlled device or no device session, nothing is forwarded, yet the
            // console still gets 200.
            if (device != null) {
                // Get Device Session Id
                String deviceSessionId = sessionManager.getSessionId(device.getSerialNumber());
                if (deviceSessionId != null) {
                    // Send Remote Control Data to the Device for providing remote control report
                    DeviceCheck deviceCheck = enDeCloudDataManager.getDeviceCheck(device);
                    // The device receives the console's time millis together with its current
                    // device check, wrapped in a REMOTE_CONTROL_REPORT command.
                    RemoteControlReportData remoteControlReportData = new RemoteControlReportData(messageData.getTimeMillis(),
                            deviceCheck);
                    HttpStatus status = HttpStatus.OK;
                    MessageDataResponse parcel = new MessageDataResponse(status.value(), status.name(),
                            DeviceCommand.REMOTE_CONTROL_REPORT.name(), remoteControlReportData);
                    messagingTemplate.convertAndSendToUser(deviceSessionId, "/queue/server/response", parcel);
                }
            }
            return getResponse(HttpStatus.OK, ServerCommand.REMOTE_CONTROL_REPORT);
        } catch (Exception e) {
            // Failures here always report REMOTE_CONTROL_REPORT, and error codes map to statuses
            // the same way as in updateDeviceStatus.
            ServerCommand serverCommand = ServerCommand.REMOTE_CONTROL_REPORT;
            if (e instanceof EnDeCloudException) {
                EnDeCloudException enDeCloudException = (EnDeCloudException) e;
                int errorCode = enDeCloudException.getErrorCode();
                logger.error(enDeCloudException.getMessage() + " (error code: " + errorCode + ")");
                if (errorCode == ErrorCode.INVALID_REQUEST_PARAMETER) {
                    return getResponse(HttpStatus.BAD_REQUEST, serverCommand);
                }
                if (errorCode == ErrorCode.DEVICE_NOT_FOUND) {
                    return getResponse(HttpStatus.BAD_REQUEST, serverCommand);
                }
                if (errorCode == 1015) {
                    return getErrorResponse(HttpStatus.FORBIDDEN, serverCommand, "EnDeCloud license has been expired. Please update license.");
                }
                return getResponse(HttpStatus.INTERNAL_SERVER_ERROR, serverCommand);
            }
            logger.error(e.toString(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR, serverCommand);
        }
    }
}
