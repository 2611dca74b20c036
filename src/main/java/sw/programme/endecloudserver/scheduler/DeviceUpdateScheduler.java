/*
 * Every thirty seconds, after a ten-second start delay, writes the latest in-memory device reports
 * to storage and refreshes the matching sessions. Only entries marked connected and reported
 * within the last thirty seconds are written; an entry with a non-empty cols value goes through
 * the column-based update, any other through the fixed-field status update. A result with code 0
 * and a device refreshes that device's session. Failures are logged per entry, and entries
 * answered with DEVICE_NOT_FOUND are dropped from the map once the loop finishes.
 * ConnectionDetectionScheduler clears the connected flag on stale entries, which keeps them out of
 * this pass.
 */
package sw.programme.endecloudserver.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import sw.programme.endecloudserver.CLEndecloudApplication;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.manager.SessionManager;
import sw.programme.endecloudserver.model.Device;
import sw.programme.endecloudserver.model.DeviceStatusMessageData;
import sw.programme.endecloudserver.model.DeviceTmp;
import sw.programme.endecloudserver.model.DeviceUpdateResult;
import sw.programme.endecloudserver.type.ErrorCode;

@Component
public class DeviceUpdateScheduler {
	/**
	 * An entry reported exactly 30 000 ms before the pass still qualifies; one at 30 001 ms is
	 * skipped.
	 */
	private static final int MAX_TIME_DIFF_MILLIS = 30 * 1000; // 30 sec
	/**
	 * After every 50 successful updates the loop sleeps 100 ms before continuing.
	 */
	private static final int NUMBERS_OF_UPDATE_COUNT_TO_SLEEP = 50;
	
	//	시간 값 : 
	//	fixedDelay   : 해당 작업을 종료한 시간으로부터 ? 초 후에 메소드 실행
	//	fixedRate    : 매 ? 초마다 메소드 실행 (메서드가 실행되는 시간, 예외 발생 여부와 무관하게 일정한 주기마다 실행)
	//	initialDelay : 작업을 실행했을 때, 처음 작업을 ?초 뒤에 실행
	//	initialDelayString, fixedDelayString, fixedRateString : 문자열 (시스템 프로퍼티 값)
	
	private final Logger logger = LoggerFactory.getLogger(DeviceUpdateScheduler.class);

	@Autowired
	private EnDeCloudDataManager enDeCloudDataManager;
	@Autowired
	private SessionManager sessionManager;

	/**
	 * fixedDelay counts from the end of the previous run, so runs never overlap.
	 */
	@Scheduled(fixedDelay = 30 * 1000, initialDelay = 10 * 1000)
	private void checkDeviceUpdate() {
		try {
			if (CLEndecloudApplication.isShuttingDownService()) return;
			if (enDeCloudDataManager.isUnenrollingOrDeletingDevices()) return;

			// One timestamp for the whole pass, so every entry is judged against the same instant.
			long currentTimeMillis = System.currentTimeMillis();

			int totalCount = 0;
			int countToSleep = 0;
			List<String> toBeRemovedDeviceKeys = new ArrayList<String>();

			// Each entry has its own try block so one failure does not stop the others.
			for (Map.Entry<String, DeviceTmp> entry : enDeCloudDataManager.deviceTmpMap.entrySet()) {
				if (CLEndecloudApplication.isShuttingDownService()) return;

				try {
					DeviceTmp deviceTmp = entry.getValue();
					// Example: taken at 100 000 ms, an entry reported at 75 000 ms (25 000 old) is
					// written, one at 65 000 ms (35 000 old) is not.
					if (deviceTmp.isConnected() 
							&& (currentTimeMillis - deviceTmp.getTimeMillis()) <= MAX_TIME_DIFF_MILLIS) {

						String cols = deviceTmp.getCols();
						DeviceUpdateResult result;
						
						// A null or empty cols selects the fixed-field path; the map path sends
						// every field as a string, so numeric values go through String.valueOf.
						if ((cols != null) && (!cols.isEmpty())) {
							// LinkedHashMap keeps the keys in the order they are put, sn first and
							// cksum last.
							Map<String, String> data = new LinkedHashMap<String, String>();
							data.put("sn", deviceTmp.getSn());
							data.put("mod", deviceTmp.getMod());
							data.put("osnm", deviceTmp.getOsnm());
							data.put("osver", deviceTmp.getOsver());
							data.put("oscb", deviceTmp.getOscb());
							data.put("agver", deviceTmp.getAgver());
							data.put("btcap", String.valueOf(deviceTmp.getBtcap()));
							data.put("wfsig", String.valueOf(deviceTmp.getWfsig()));
							// The pfid key carries the value of getAgpfid, not getPfid.
							data.put("pfid", String.valueOf(deviceTmp.getAgpfid()));
							data.put("ip", deviceTmp.getIp());
							data.put("ftsp", String.valueOf(deviceTmp.getFtsp()));
							data.put("ts", String.valueOf(deviceTmp.getTs()));
							data.put("cols", cols);
							data.put("cksum", deviceTmp.getCksum());
							result = enDeCloudDataManager.executeUpdateDeviceV2(data);
						} 
						else {
							DeviceStatusMessageData messageData = new DeviceStatusMessageData(
									deviceTmp.getSn(), deviceTmp.getMod(),
									deviceTmp.getOsnm(), deviceTmp.getOsver(), deviceTmp.getOscb(), deviceTmp.getAgver(),
									deviceTmp.getBtcap(), deviceTmp.getWfsig(), deviceTmp.getAgpfid(),
									deviceTmp.getCksum());
	
							result = enDeCloudDataManager.updateDevice(messageData);
						}

						if ((result != null) && (result.getCode() == 0)) {
							// The session is found by the serial number of the device returned by
							// the update, and refreshed only when one exists.
							Device device = result.getDevice();
							if (device != null) {
								String sessionId = sessionManager.getSessionId(device.getSerialNumber());
								if (sessionId != null) {
									sessionManager.update(sessionId, device);
								}
							}

							totalCount++;
							countToSleep++;
							if (countToSleep >= NUMBERS_OF_UPDATE_COUNT_TO_SLEEP) {
								countToSleep = 0;
								Thread.sleep(100);
							}
						} 
						else {
							StringBuilder sb = new StringBuilder();
							sb.append("Fail to update device ");
							sb.append("(id: " + deviceTmp.getId());
							if (result != null) {
								int errorCode = result.getCode();
								sb.append(", error: " + errorCode);
								// 이 오류 코드인 단말은 임시 데이터에서 제거한다
								if (errorCode == ErrorCode.DEVICE_NOT_FOUND) {
									// Keys are collected rather than removed so the map is not
									// changed during iteration; a null result never queues
									// removal.
									toBeRemovedDeviceKeys.add(enDeCloudDataManager.getDeviceKey(deviceTmp.getMod(),
											deviceTmp.getSn()));
								}
							}
							sb.append(")");
							// Thrown only to reach the per-entry catch, which logs it; the loop
							// then moves to the next entry.
							throw new Exception(sb.toString());
						}
					}
				} 
				catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}

			// Removal runs after the loop, only for keys that returned DEVICE_NOT_FOUND in this
			// pass.
			if (toBeRemovedDeviceKeys.size() > 0) {
				for (String deviceKey : toBeRemovedDeviceKeys) {
					enDeCloudDataManager.deviceTmpMap.remove(deviceKey);
				}
			}
		} 
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
