/*
 * Reacts to STOMP session disconnects by finding the session id stored in the session attributes,
 * looking up the device bound to it in SessionManager and dropping that binding. For a device with
 * a non-zero id that is not UNENROLLED, it clears the connected flag on the device's temporary
 * entry and marks the device DISCONNECTED through the data manager. For any non-zero id it then
 * pushes the device's current view to the console status topic. Exceptions are logged and not
 * rethrown.
 */
package sw.programme.endecloudserver.listener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;

import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.manager.SessionManager;
import sw.programme.endecloudserver.model.Device;
import sw.programme.endecloudserver.model.DeviceJS;
import sw.programme.endecloudserver.model.DeviceTmp;
import sw.programme.endecloudserver.type.DeviceStatus;

@Component
public class DisconnectEventListener implements ApplicationListener<SessionDisconnectEvent> {
    private final Logger logger = LoggerFactory.getLogger(DisconnectEventListener.class);

    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;

    @Autowired
    private SessionManager sessionManager;

    @Autowired
    private SimpMessagingTemplate messagingTemplate;

    @Override
    public void onApplicationEvent(SessionDisconnectEvent event) {
        try {
            StompHeaderAccessor headerAccessor = StompHeaderAccessor.wrap(event.getMessage());

            // The id comes from the session attributes under SESSION_ID_KEY; when it is absent
            // this is null and nothing else happens.
            String sessionId = SessionManager.getSessionId(headerAccessor);

            logger.info("Session DISCONNECT (session id: " + sessionId + ")");

            if(sessionId != null) {
                Device device = sessionManager.getDevice(sessionId);

                if(device != null) {
                    // The binding is removed before the status updates, so lookups by this session
                    // id return null from here on even if the later steps fail.
                    sessionManager.remove(sessionId);

                    // A device id of 0 gets neither a status update nor a console push.
                    if (device.getId() != 0) {
                        if (device.getStatus() != DeviceStatus.UNENROLLED) {
                            // The key built from model and serial number indexes deviceTmpMap; the
                            // null check below guards the entry it returns.
                            String deviceKey = enDeCloudDataManager.getDeviceKey(device.getModel(), device.getSerialNumber());

                            if (enDeCloudDataManager.deviceTmpMap.containsKey(deviceKey)) {
                                DeviceTmp deviceTmp = enDeCloudDataManager.deviceTmpMap.get(deviceKey);

                                if (deviceTmp != null)
                                    deviceTmp.setConnected(false);
                            }

                            int result = enDeCloudDataManager.updateDeviceStatus(device.getId(), DeviceStatus.DISCONNECTED);

                            // Only a result of 0 is logged; other result codes pass without a log
                            // line.
                            if (result == 0)
                                logger.info("Device disconnected (model: " + device.getModel() + ", serial number: " + device.getSerialNumber() + ")");
                        }

                        // Runs for unenrolled devices too, so the console still receives the
                        // device's current record even though its status was not changed here.
                        DeviceJS deviceJS = enDeCloudDataManager.executeGetDeviceJSById(device.getId());

                        if(deviceJS != null)
                            messagingTemplate.convertAndSend("/topic/console/device/status", deviceJS);
                    }
                }
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
