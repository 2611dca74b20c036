/*
 * Every thirty seconds, after a ten-second start delay, pushes pending deployment progress held in
 * the in-memory deployment map to storage. An entry is pending when its update id differs from its
 * last recorded update id; a write with code 0 copies the update id into the last update id, so
 * the entry is not sent again until it changes. Failures are logged per entry and do not stop the
 * loop. Entries whose write reports DEVICE_NOT_FOUND are removed from the map after iteration
 * ends.
 */
package sw.programme.endecloudserver.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import sw.programme.endecloudserver.CLEndecloudApplication;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.model.DeploymentStatusMessageData;
import sw.programme.endecloudserver.model.DeploymentUpdateResult;
import sw.programme.endecloudserver.model.DeviceDeploymentTmp;
import sw.programme.endecloudserver.type.ErrorCode;

@Component
public class DeviceDeploymentUpdateScheduler {
	/**
	 * After every 50 successful writes the loop sleeps 100 ms; 120 pending entries pause twice,
	 * after the 50th and the 100th.
	 */
	private static final int NUMBERS_OF_UPDATE_COUNT_TO_SLEEP = 50;
	
	//	시간 값 : 
	//	fixedDelay   : 해당 작업을 종료한 시간으로부터 ?초 후에 메소드 실행
	//	fixedRate    : 매 ?초마다 메소드 실행 (메서드가 실행되는 시간, 예외 발생 여부와 무관하게 일정한 주기마다 실행)
	//	initialDelay : 작업을 실행했을 때, 처음 작업을 ?초 뒤에 실행
	//	initialDelayString, fixedDelayString, fixedRateString : 문자열 (시스템 프로퍼티 값)
	
	private final Logger logger = LoggerFactory.getLogger(DeviceDeploymentUpdateScheduler.class);

	@Autowired
	private EnDeCloudDataManager enDeCloudDataManager;

	/**
	 * fixedDelay counts from the end of the previous run, so a slow pass delays the next one
	 * rather than overlapping it.
	 */
	@Scheduled(fixedDelay = 30 * 1000, initialDelay = 10 * 1000)
	private void checkDeviceDeploymentUpdate() {
		try {
			if (CLEndecloudApplication.isShuttingDownService()) return;
			if (enDeCloudDataManager.isUnenrollingOrDeletingDevices()) return;
			
			int totalCount = 0;
			int countToSleep = 0;
			List<String> toBeRemovedDeviceKeys = new ArrayList<String>();

			// Each entry has its own try block so one failing write does not abort the rest.
			for (Map.Entry<String, DeviceDeploymentTmp> entry : enDeCloudDataManager.deviceDeploymentTmpMap.entrySet()) {
				if (CLEndecloudApplication.isShuttingDownService()) return;

				try {
					DeviceDeploymentTmp deviceDeploymentTmp = entry.getValue();
					// Entries whose update id equals the last recorded one are already synced and
					// skipped without a write.
					if (!deviceDeploymentTmp.getUpdateId().equals(deviceDeploymentTmp.getLastUpdateId())) {
						DeploymentStatusMessageData messageData = new DeploymentStatusMessageData(
								deviceDeploymentTmp.getSerialNumber(),
								deviceDeploymentTmp.getModel(),
								deviceDeploymentTmp.getProfileId(),
								deviceDeploymentTmp.getProfileRevisionId(), 
								deviceDeploymentTmp.getStatus().getId(),
								deviceDeploymentTmp.getProgress(),
								deviceDeploymentTmp.getUpdateId());

						DeploymentUpdateResult result = enDeCloudDataManager.updateDeployment(messageData);
						if ((result != null) && (result.getCode() == 0)) {
							// Recording the sent id marks the entry synced; a later change to its
							// update id makes it pending again.
							deviceDeploymentTmp.setLastUpdateId(deviceDeploymentTmp.getUpdateId());
							totalCount++;
							countToSleep++;
							if (countToSleep >= NUMBERS_OF_UPDATE_COUNT_TO_SLEEP) {
								countToSleep = 0;
								Thread.sleep(100);
							}
						} 
						else {
							StringBuilder sb = new StringBuilder();
							sb.append("Unable to update deployment ");
							sb.append("(model: " + deviceDeploymentTmp.getModel());
							sb.append(", sn: " + deviceDeploymentTmp.getSerialNumber());
							sb.append(", profile rev id: " + deviceDeploymentTmp.getProfileRevisionId());
							// A null result adds no error code and never queues the entry for
							// removal, so it stays pending and is retried on the next run.
							if (result != null) {
								int errorCode = result.getCode();
								sb.append(", error: " + errorCode);
								if (errorCode == ErrorCode.DEVICE_NOT_FOUND) {
									// Keys are collected instead of removed here so the map is not
									// changed while its entry set is being iterated.
									toBeRemovedDeviceKeys.add(enDeCloudDataManager.getDeviceKey(
											deviceDeploymentTmp.getModel(), deviceDeploymentTmp.getSerialNumber()));
								}
							}
							sb.append(")");
							// Thrown only to reach the per-entry catch, which logs the message;
							// the loop then continues.
							throw new Exception(sb.toString());
						}
					}
				}
				catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			
			// Removal happens only after the loop, and only for keys that returned
			// DEVICE_NOT_FOUND in this pass.
			if (toBeRemovedDeviceKeys.size() > 0) {
				for (String deviceKey : toBeRemovedDeviceKeys) {
					enDeCloudDataManager.deviceDeploymentTmpMap.remove(deviceKey);
				}
			}
		} 
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
