/*
 * Every ten seconds, after a ten-second start delay, walks all stored devices and marks as
 * disconnected each one whose checksum matches, whose status is CONNECTED and whose stored update
 * time is more than thirty seconds old, unless a connected temporary report for it is itself no
 * older than thirty seconds. For each such device it clears the temporary connected flag, drops
 * its session and writes DISCONNECTED to storage. Only when that write returns 0 does it push the
 * reread device view to the console status topic. The pass is skipped while the service shuts down
 * or devices are being unenrolled or deleted.
 */
package sw.programme.endecloudserver.scheduler;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import sw.programme.endecloudserver.CLEndecloudApplication;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.manager.SessionManager;
import sw.programme.endecloudserver.model.Device;
import sw.programme.endecloudserver.model.DeviceJS;
import sw.programme.endecloudserver.model.DeviceTmp;
import sw.programme.endecloudserver.type.DeviceStatus;

@Component
public class ConnectionDetectionScheduler {
	/**
	 * Staleness limit of 30 000 ms, applied both to the stored update time and to the latest
	 * temporary report; a gap exactly equal to it still counts as connected.
	 */
	public static final int DEVICE_CONNECTED_MAX_TIME_DIFF_MILLIS = 30 * 1000; // 30 sec
	
	//	시간 값 : 
	//	fixedDelay   : 해당 작업을 종료한 시간으로부터 ?초 후에 메소드 실행
	//	fixedRate    : 매 ?초마다 메소드 실행 (메서드가 실행되는 시간, 예외 발생 여부와 무관하게 일정한 주기마다 실행)
	//	initialDelay : 작업을 실행했을 때, 처음 작업을 ?초 뒤에 실행
	//	initialDelayString, fixedDelayString, fixedRateString : 문자열 (시스템 프로퍼티 값)
	
	private final Logger logger = LoggerFactory.getLogger(ConnectionDetectionScheduler.class);
    
    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;
    @Autowired
    private SimpMessagingTemplate messagingTemplate;
    @Autowired
    private SessionManager sessionManager;
    
    /**
     * fixedDelay counts from the end of the previous run, so runs never overlap; any exception is
     * caught below so later runs still happen.
     */
    @Scheduled(fixedDelay = 10 * 1000, initialDelay = 10 * 1000)
    private void checkConnection() {
    	try {
    		// No device is read or written while shutdown or unenrolling or deleting is in
    		// progress.
    		if (CLEndecloudApplication.isShuttingDownService()) return;
    		if (enDeCloudDataManager.isUnenrollingOrDeletingDevices()) return;
    		
    		// One timestamp taken before the loop serves every device, so all checks in a pass
    		// compare against the same instant.
    		long currentTime = System.currentTimeMillis();
			
			List<Device> devices = enDeCloudDataManager.executeGetAllDevices();
			for (Device device : devices) {
				// Devices whose stored checksum differs from the one recomputed from serial
				// number, model and creation time are left untouched.
				String validChecksum = enDeCloudDataManager.getDeviceChecksum(
						device.getSerialNumber(), device.getModel(), device.getCreateTimeMillis());
				if (!device.getChecksum().equals(validChecksum)) {
					continue;
				}
				
				long lastUpdateTime = device.getUpdateTime().getTime();
				// Example: CONNECTED and updated 45 000 ms ago gives 45 000 > 30 000, so it is a
				// candidate; updated 30 000 ms ago it is not. Devices in any other status are
				// never changed here.
				boolean deviceShouldBeSetDisconnected = ((device.getStatus() == DeviceStatus.CONNECTED) 
						&& (currentTime - lastUpdateTime) > DEVICE_CONNECTED_MAX_TIME_DIFF_MILLIS);
				
				String deviceKey = enDeCloudDataManager.getDeviceKey(device.getModel(), device.getSerialNumber());
				// A recent temporary report vetoes the decision: a connected entry only 12 000 ms
				// old keeps the device connected even though its stored update time is stale.
				if (deviceShouldBeSetDisconnected && enDeCloudDataManager.deviceTmpMap.containsKey(deviceKey)) {
					DeviceTmp deviceTmp = enDeCloudDataManager.deviceTmpMap.get(deviceKey);
					if ((deviceTmp != null) && (deviceTmp.isConnected())) {
						// 업데이트 시간이 지났더라도, 임시 데이터가 접속 상태이고
						// 일정 시간 내에 보고된 경우라면 단말이 접속된 상태로 판단한다.
						if ((currentTime - deviceTmp.getTimeMillis()) <= DEVICE_CONNECTED_MAX_TIME_DIFF_MILLIS) {
							deviceShouldBeSetDisconnected = false;
						}
					}
				}
				
				if (deviceShouldBeSetDisconnected) {
					// Clearing the flag means the entry cannot veto a later pass, and
					// DeviceUpdateScheduler's isConnected check then skips it.
					if (enDeCloudDataManager.deviceTmpMap.containsKey(deviceKey)) {
						DeviceTmp deviceTmp = enDeCloudDataManager.deviceTmpMap.get(deviceKey);
						if (deviceTmp != null) {
							deviceTmp.setConnected(false);
						}
					}
					
					String sessionId = sessionManager.getSessionId(device.getSerialNumber());
					if (sessionId != null) {	// 지정된 시간을 초과하여서 Disconnected 상태로 변경한 경우 Session Info 삭제
						sessionManager.remove(sessionId);
					}
					
					// The flag and session are cleared before this write whatever it returns; only
					// a result of 0 leads to the log line and console push.
					int result = enDeCloudDataManager.updateDeviceStatus(device.getId(), DeviceStatus.DISCONNECTED);
					if (result == 0) {
						logger.info("Device disconnected (model: " + device.getModel() 
							+ ", serial number: " + device.getSerialNumber() + ")");
						
						// Nothing is sent when the reread device view is null.
						DeviceJS deviceJS = enDeCloudDataManager.executeGetDeviceJSById(device.getId());
						if (deviceJS != null) {
							messagingTemplate.convertAndSend("/topic/console/device/status", deviceJS);
						}
					}
				}
				// Checked after each device so a shutdown that starts mid-pass leaves the
				// remaining devices unprocessed.
				if (CLEndecloudApplication.isShuttingDownService()) return;
			}
			
		} catch (Exception e) {
			// Any exception ends the whole pass; remaining devices are handled on the next run.
			logger.error(e.getMessage(), e);
		}
    }
}
