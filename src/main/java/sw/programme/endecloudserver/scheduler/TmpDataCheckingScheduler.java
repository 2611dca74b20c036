/*
 * Every minute, after a one-minute start delay, copies each stored device's profile id into its
 * matching in-memory temporary entry when the two differ. Devices without an entry are skipped and
 * no entry is created, so only devices already reported in memory are touched.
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
import sw.programme.endecloudserver.model.Device;
import sw.programme.endecloudserver.model.DeviceTmp;

@Component
public class TmpDataCheckingScheduler {
	
	private final Logger logger = LoggerFactory.getLogger(TmpDataCheckingScheduler.class);
	
	@Autowired
	private EnDeCloudDataManager enDeCloudDataManager;
	
	/**
	 * fixedDelay counts from the end of the previous run, so runs never overlap.
	 */
	@Scheduled(fixedDelay = 1000 * 60 * 1, initialDelay = 1000 * 60)
	private void start() {
		try {
			if (CLEndecloudApplication.isShuttingDownService()) return;
    		if (enDeCloudDataManager.isUnenrollingOrDeletingDevices()) return;
    		
			List<Device> devices = enDeCloudDataManager.executeGetAllDevices();
			for (Device device : devices) {
				String deviceKey = enDeCloudDataManager.getDeviceKey(device.getModel(), device.getSerialNumber());
				// Devices never reported since the map was filled have no entry and are skipped.
				if (!enDeCloudDataManager.deviceTmpMap.containsKey(deviceKey))
					continue;
				
				DeviceTmp deviceTmp = enDeCloudDataManager.deviceTmpMap.get(deviceKey);
				// Entries that are null or already hold the stored profile id are left unchanged.
				if ((deviceTmp == null) || (device.getProfileId() == deviceTmp.getPfid())) {
					continue;
				}
				
				deviceTmp.setPfid(device.getProfileId());
			}
			
		} 
		catch (Exception e) {
			// Any exception ends the pass; devices not yet reached are handled on the next run.
			logger.error(e.getMessage(), e);
		}
	}
}
