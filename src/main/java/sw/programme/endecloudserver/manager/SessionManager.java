/*
 * Keeps two-way maps between session ids and devices: session id to Device, and serial number to
 * session id. update and remove are synchronized so both maps change together, while reads are
 * plain lookups on the concurrent maps. The static helper reads the session id stored in a STOMP
 * session's attributes.
 */
package sw.programme.endecloudserver.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.messaging.simp.stomp.StompHeaderAccessor;

import sw.programme.endecloudserver.model.Device;

public class SessionManager {
    public static final String SESSION_ID_KEY = "sessionId";

    private final ConcurrentHashMap<String, Device> sessionIdDeviceDataMap = new ConcurrentHashMap<>();  // Key: Session Id, Value: Device object
    private final ConcurrentHashMap<String, String> serialNumberSessionIdMap = new ConcurrentHashMap<>();  // Key: Serial Number, Value: Session Id

    public Device getDevice(String sessionId) {
        // ConcurrentHashMap rejects null keys, so a null session id throws NullPointerException
        // here.
        if(!sessionIdDeviceDataMap.containsKey(sessionId))
            return null;

        return sessionIdDeviceDataMap.get(sessionId);
    }

    public synchronized void update(String sessionId, Device device) {
        sessionIdDeviceDataMap.put(sessionId, device);
        // A serial number already bound to another session is rebound to this one, while the old
        // session keeps its own device entry.
        serialNumberSessionIdMap.put(device.getSerialNumber(), sessionId);
    }

    public synchronized void remove(String sessionId) {
        Device device = sessionIdDeviceDataMap.remove(sessionId);

        if(device != null)
            serialNumberSessionIdMap.remove(device.getSerialNumber(), sessionId);
    }

    public String getSessionId(String serialNumber) {
        if(!serialNumberSessionIdMap.containsKey(serialNumber))
            return null;

        return serialNumberSessionIdMap.get(serialNumber);
    }

    public static String getSessionId(StompHeaderAccessor headerAccessor) {
        Map<String, Object> sessionAttributes = headerAccessor.getSessionAttributes();

        if(sessionAttributes != null && sessionAttributes.containsKey(SESSION_ID_KEY))
            return (String) sessionAttributes.get(SESSION_ID_KEY);

        return null;
    }
}
