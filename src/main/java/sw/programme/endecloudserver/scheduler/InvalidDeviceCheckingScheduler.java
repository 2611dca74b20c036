/*
 * Every minute, after a five-second start delay, deletes each stored device whose checksum does
 * not match the one recomputed from its serial number, model and creation time, then removes that
 * device's session. A deletion counts as done only when its result has code 0 and carries a
 * device; otherwise the error is logged, the session is kept and the loop moves on. The pass is
 * skipped while the service shuts down or devices are being unenrolled or deleted, and stops early
 * if shutdown begins mid-loop.
 */
package sw.programme.endecloudserver.scheduler;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import sw.programme.endecloudserver.CLEndecloudApplication;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.manager.SessionManager;
import sw.programme.endecloudserver.model.Device;
import sw.programme.endecloudserver.model.DeviceDeletionResult;

@Component
public class InvalidDeviceCheckingScheduler {

	//	시간 값 : 
	//	fixedDelay   : 해당 작업을 종료한 시간으로부터 ? 초 후에 메소드 실행
	//	fixedRate    : 매 ? 초마다 메소드 실행 (메서드가 실행되는 시간, 예외 발생 여부와 무관하게 일정한 주기마다 실행)
	//	initialDelay : 작업을 실행했을 때, 처음 작업을 ?초 뒤에 실행
	//	initialDelayString, fixedDelayString, fixedRateString : 문자열 (시스템 프로퍼티 값)

	private final Logger logger = LoggerFactory.getLogger(InvalidDeviceCheckingScheduler.class);

	@Autowired
	private SessionManager sessionManager;
	@Autowired
	private EnDeCloudDataManager enDeCloudDataManager;

	/**
	 * fixedDelay counts from the end of the previous run; unlike the other schedulers this method
	 * is public.
	 */
	@Scheduled(fixedDelay = 60 * 1000, initialDelay = 5 * 1000)
	public void start() {
		try {
			if (CLEndecloudApplication.isShuttingDownService()) return;
			if (enDeCloudDataManager.isUnenrollingOrDeletingDevices()) return;
			
			List<Device> devices = enDeCloudDataManager.executeGetAllDevices();
			// A null list is turned into an exception so the outer catch logs it and the pass ends
			// with nothing deleted.
			if (devices == null) {
				throw new Exception("Unable to get all devices");
			}
			
			for (Device device : devices) {
				// Checked before each device so a shutdown stops deletions between devices.
				if (CLEndecloudApplication.isShuttingDownService()) return;
				
				String validChecksum = enDeCloudDataManager.getDeviceChecksum(
						device.getSerialNumber(), device.getModel(), device.getCreateTimeMillis());
				
				// 체크섬이 유효하지 않은 단말은 삭제한다
				if (!device.getChecksum().equals(validChecksum)) {
					DeviceDeletionResult result = 
							enDeCloudDataManager.executeDeletingDevice(device.getId());
					if (result == null) {
						logger.error("Unable to delete invalid device "
								+ "(model: " + device.getModel() + ", sn: " + device.getSerialNumber() + ")");
						continue;
					}
					
					int resultCode = result.getCode();
					// A code of 0 without a returned device is still treated as a failure.
					if ((resultCode != 0) || (result.getDevice() == null)) {
						StringBuilder sb = new StringBuilder();
						sb.append("Unable to delete device ");
						sb.append("(device id: " + device.getId());
						sb.append(", error: " + resultCode);
						sb.append(")");
						logger.error(sb.toString());
						continue;
					}
					
					// Reached only after a confirmed deletion, so a session is never dropped for a
					// device that still exists.
					String sessionId = sessionManager.getSessionId(device.getSerialNumber());
					if (sessionId != null)
						sessionManager.remove(sessionId);
				}
			}
		} 
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
