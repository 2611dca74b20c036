/*
 * Serves the console's device endpoints: a device list merged with live telemetry, show-message,
 * reboot and find commands pushed to connected devices, unenrolling and deleting devices, and
 * updating device settings. Each handler reads or changes stored devices through the data manager
 * and patches the in-memory deviceTmpMap and deviceDeploymentTmpMap, which are keyed by model and
 * serial number. It then looks up the device's WebSocket session and notifies the device on
 * "/queue/server/response" and consoles on "/topic/console/device/...". Unenroll and delete first
 * unlink the device remotely through unlinkAgilityDevice, and they hold the data manager's
 * unenrolling-or-deleting flag for the whole request.
 */
package sw.programme.endecloudserver.controller;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import sw.programme.endecloudserver.configuration.CustomServerConfiguration;
import sw.programme.endecloudserver.constant.GeneralDefines;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.manager.SessionManager;
import sw.programme.endecloudserver.model.AgilityAccount;
import sw.programme.endecloudserver.model.Device;
import sw.programme.endecloudserver.model.DeviceCheck;
import sw.programme.endecloudserver.model.DeviceDeletionResult;
import sw.programme.endecloudserver.model.DeviceJS;
import sw.programme.endecloudserver.model.DeviceSettingsData;
import sw.programme.endecloudserver.model.DeviceSettingsUpdateResult;
import sw.programme.endecloudserver.model.DeviceTmp;
import sw.programme.endecloudserver.model.DeviceUnenrollmentResult;
import sw.programme.endecloudserver.model.GeneralCommandRequestData;
import sw.programme.endecloudserver.model.MessageDataResponse;
import sw.programme.endecloudserver.model.Profile;
import sw.programme.endecloudserver.model.ResponseResult;
import sw.programme.endecloudserver.model.SendMessageData;
import sw.programme.endecloudserver.model.SendMessageRequestData;
import sw.programme.endecloudserver.scheduler.ConnectionDetectionScheduler;
import sw.programme.endecloudserver.type.DeviceCommand;
import sw.programme.endecloudserver.type.DeviceStatus;
import sw.programme.endecloudserver.type.EnDeCloudException;
import sw.programme.endecloudserver.type.ErrorCode;
import sw.programme.endecloudserver.type.FeatureSupport;

@RestController
public class ConsoleDeviceRestController extends BaseRestController {
	
	private final Logger logger = LoggerFactory.getLogger(ConsoleDeviceRestController.class);
	
	/**
	 * Used two ways: per-session sends to a single device and broadcasts to every console
	 * subscribed to a topic.
	 */
	@Autowired private SimpMessagingTemplate messagingTemplate;

	@Autowired private SessionManager sessionManager;
	
	@Autowired private EnDeCloudDataManager enDeCloudDataManager;
	
	/**
	 * Used only by unlinkAgilityDevice, for its blocking unlink call.
	 */
	@Autowired private OkHttpClient httpClient;
	
	/**
	 * Its staging flag picks which API URL the unlink request is sent to.
	 */
	@Autowired private CustomServerConfiguration customServerConfiguration;
	
	/**
	 * Returns the stored device rows, each overlaid with the latest cached telemetry when the
	 * cache has an entry for that device.
	 */
	@GetMapping(value = "/console/devices")
	public ResponseEntity<ResponseResult> deviceList() {
		try {
			// A null list is treated as a failure and becomes a 500 through the catch below, not
			// an empty list.
			List<DeviceJS> deviceJSList = enDeCloudDataManager.executeGetAllDeviceJSList();
			
			if (deviceJSList == null) {
				throw new Exception("Unable to get all devices");
			}

			// Taken once before the loop, so every device's report age is measured against the
			// same instant.
			long currentTimeMillis = System.currentTimeMillis();
			
			for (DeviceJS deviceJS : deviceJSList) {
				// The same model-plus-serial key is used by unenroll, delete and settings when
				// they touch the caches.
				String deviceKey = enDeCloudDataManager.getDeviceKey(deviceJS.getModel(), deviceJS.getSerialNumber());
				
				// Devices with no cache entry keep their stored values and status unchanged.
				if (enDeCloudDataManager.deviceTmpMap.containsKey(deviceKey)) {
					DeviceTmp deviceTmp = enDeCloudDataManager.deviceTmpMap.get(deviceKey);
					
					if (deviceTmp != null) {
						deviceJS.setOsName(deviceTmp.getOsnm());
						deviceJS.setOsVersion(deviceTmp.getOsver());
						deviceJS.setOsCustomBuild(deviceTmp.getOscb());
						deviceJS.setAgentVersion(deviceTmp.getAgver());
						deviceJS.setBatteryCapacity(deviceTmp.getBtcap());
						deviceJS.setWifiSignal(deviceTmp.getWfsig());
						
						// Enum valueOf throws IllegalArgumentException for a string that names no
						// constant, which turns the whole list request into a 500.
						DeviceStatus deviceStatus = DeviceStatus.valueOf(deviceJS.getStatus());
						
						// A device is promoted to CONNECTED only when it is stored as DISCONNECTED
						// or ENROLLED, the cache says connected, and its last report is no older
						// than the scheduler's limit. For example, a report 5000 ms old qualifies
						// only if that limit is at least 5000. Any other stored status is left
						// unchanged.
						if ((deviceStatus == DeviceStatus.DISCONNECTED || deviceStatus == DeviceStatus.ENROLLED) && 
								deviceTmp.isConnected() && 
								(currentTimeMillis - deviceTmp.getTimeMillis()) <= ConnectionDetectionScheduler.DEVICE_CONNECTED_MAX_TIME_DIFF_MILLIS)
						{
							deviceJS.setStatus(DeviceStatus.CONNECTED.getId());
						}

						deviceJS.setIp(deviceTmp.getIp());

						// Bit 0 of the feature flags marks remote control support
						boolean remoteControlSupported = (deviceTmp.getFtsp() & FeatureSupport.REMOTE_CONTROL) > 0;
						deviceJS.setRemoteControlSupported(remoteControlSupported);
					}
				}
			}
			
			// An empty list is still returned with 200.
			return getResponse(HttpStatus.OK, deviceJSList);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Only ADMIN or MANAGER roles may push commands or change devices through the endpoints from
	 * here on.
	 */
	@PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
	@PostMapping(value = "/console/send/message")
	public ResponseEntity<ResponseResult> sendMessage(@RequestBody SendMessageRequestData requestData) {
		try {
			// Trimming makes a whitespace-only message count as empty, so "   " becomes "" and is
			// rejected with 400.
			String message = (requestData.getMessage() != null ? requestData.getMessage().trim() : "");
			
			if (message.isEmpty() || requestData.getDeviceIds() == null || requestData.getDeviceIds().isEmpty()) {
				return getResponse(HttpStatus.BAD_REQUEST);
			}

			// Null ids and ids with no stored device are dropped silently. A request that names
			// only unknown ids therefore still ends in 200.
			List<DeviceCheck> deviceCheckList = getDeviceCheckList(requestData.getDeviceIds());
			
			for (DeviceCheck deviceCheck : deviceCheckList) {
				// Devices without a live session are skipped. Nothing is queued for them, so an
				// offline device never receives this message.
				String sessionId = sessionManager.getSessionId(deviceCheck.getSerialNumber());
				
				if (sessionId == null) {
					continue;
				}

				HttpStatus status = HttpStatus.OK;
				// The envelope carries status 200/"OK", the command name and a payload pairing the
				// text with the device's check data.
				MessageDataResponse parcel = new MessageDataResponse(status.value(), 
																	 status.name(), 
																	 DeviceCommand.SHOW_MESSAGE.name(), 
																	 new SendMessageData(message, deviceCheck));
				// Routed to the user destination of that one session, so only that device receives
				// it.
				messagingTemplate.convertAndSendToUser(sessionId, "/queue/server/response", parcel);
			}
			
			// Returns 200 even when no device had a session and nothing was sent.
			return getResponse(HttpStatus.OK);
		} catch (Exception e) {
			// Only EnDeCloudException codes are mapped to specific statuses. Both parameter and
			// not-found errors give 400, code 1015 is answered with 403 and the license message,
			// and anything else gives 500.
			if (e instanceof EnDeCloudException) {
				EnDeCloudException enDeCloudException = (EnDeCloudException) e;
				int errorCode = enDeCloudException.getErrorCode();
				
				logger.error(enDeCloudException.getMessage() + " (error code: " + errorCode + ")");
				
				if (errorCode == ErrorCode.INVALID_REQUEST_PARAMETER) {
					return getResponse(HttpStatus.BAD_REQUEST);
				} else if (errorCode == ErrorCode.DEVICE_NOT_FOUND) {
					return getResponse(HttpStatus.BAD_REQUEST);
				} else if (errorCode == 1015) {
					return getErrorResponse(HttpStatus.FORBIDDEN, 
										    "EnDeCloud license has been expired. Please update license.");
				} else {
					return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
				}
			} else {
				logger.error(e.getMessage(), e);
				return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
			}
		}
	}
	
	@PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
	@PostMapping(value = "/console/reboot/device")
	public ResponseEntity<ResponseResult> rebootDevice(@RequestBody GeneralCommandRequestData requestData) {
		try {
			if (requestData.getDeviceIds() == null || requestData.getDeviceIds().isEmpty()) {
				return getResponse(HttpStatus.BAD_REQUEST);
			}

			// Same selection as sendMessage: unknown ids are dropped and devices without a session
			// are skipped below.
			List<DeviceCheck> deviceCheckList = getDeviceCheckList(requestData.getDeviceIds());
			
			for (DeviceCheck deviceCheck : deviceCheckList) {
				String sessionId = sessionManager.getSessionId(deviceCheck.getSerialNumber());
				
				if (sessionId == null) {
					continue;
				}

				HttpStatus status = HttpStatus.OK;
				// The payload is the DeviceCheck itself, with no wrapper, under the REBOOT_DEVICE
				// command.
				MessageDataResponse parcel = new MessageDataResponse(status.value(), 
																	 status.name(), 
																	 DeviceCommand.REBOOT_DEVICE.name(), 
																	 deviceCheck);
				messagingTemplate.convertAndSendToUser(sessionId, "/queue/server/response", parcel);
			}
			
			return getResponse(HttpStatus.OK);
		} catch (Exception e) {
			if (e instanceof EnDeCloudException) {
				EnDeCloudException enDeCloudException = (EnDeCloudException) e;
				int errorCode = enDeCloudException.getErrorCode();
				
				logger.error(enDeCloudException.getMessage() + " (error code: " + errorCode + ")");
				
				if (errorCode == ErrorCode.INVALID_REQUEST_PARAMETER) {
					return getResponse(HttpStatus.BAD_REQUEST);
				} else if (errorCode == ErrorCode.DEVICE_NOT_FOUND) {
					return getResponse(HttpStatus.BAD_REQUEST);
				} else if (errorCode == 1015) {
					return getErrorResponse(HttpStatus.FORBIDDEN, 
										    "EnDeCloud license has been expired. Please update license.");
				} else {
					return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
				}
			} else {
				logger.error(e.getMessage(), e);
				return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
			}
		}
	}
	
	@PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
	@PostMapping(value = "/console/find/device")
	public ResponseEntity<ResponseResult> findDevice(@RequestBody GeneralCommandRequestData requestData) {
		try {
			if (requestData.getDeviceIds() == null || requestData.getDeviceIds().isEmpty()) {
				return getResponse(HttpStatus.BAD_REQUEST);
			}

			// Same flow as reboot; only the command name differs.
			List<DeviceCheck> deviceCheckList = getDeviceCheckList(requestData.getDeviceIds());
						
			for (DeviceCheck deviceCheck : deviceCheckList) {
				String sessionId = sessionManager.getSessionId(deviceCheck.getSerialNumber());
				
				if (sessionId == null) {
					continue;
				}
				
				HttpStatus status = HttpStatus.OK;				
				MessageDataResponse parcel = new MessageDataResponse(status.value(), 
																	 status.name(), 
																	 DeviceCommand.FIND_DEVICE.name(), 
																	 deviceCheck);
				messagingTemplate.convertAndSendToUser(sessionId, "/queue/server/response", parcel);
			}
			
			return getResponse(HttpStatus.OK);
		} catch (Exception e) {
			if (e instanceof EnDeCloudException) {
				EnDeCloudException enDeCloudException = (EnDeCloudException) e;
				int errorCode = enDeCloudException.getErrorCode();
				
				logger.error(enDeCloudException.getMessage() + " (error code: " + errorCode + ")");
				
				if (errorCode == ErrorCode.INVALID_REQUEST_PARAMETER) {
					return getResponse(HttpStatus.BAD_REQUEST);
				} else if (errorCode == ErrorCode.DEVICE_NOT_FOUND) {
					return getResponse(HttpStatus.BAD_REQUEST);
				} else if (errorCode == 1015) {
					return getErrorResponse(HttpStatus.FORBIDDEN, 
										    "EnDeCloud license has been expired. Please update license.");
				} else {
					return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
				}
			} else {
				logger.error(e.getMessage(), e);
				return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
			}
		}
	}
	
	@PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
	@PutMapping(value = "/console/unenroll/device")
	public ResponseEntity<ResponseResult> unenrollDevice(@RequestBody GeneralCommandRequestData requestData) {		
		try {
			if (requestData.getDeviceIds() == null || requestData.getDeviceIds().isEmpty()) {
				return getResponse(HttpStatus.BAD_REQUEST);
			}
			
			// Set before any device is touched. The finally block clears it on every exit path,
			// including the early 400 return above.
			enDeCloudDataManager.setUnenrollingOrDeletingDevices(true);
			
			for (Integer deviceId : requestData.getDeviceIds()) {
				if (deviceId == null) {
					continue;
				}
				
				// A missing device aborts the whole request. Ids processed earlier in the loop
				// stay unenrolled.
				Device device = enDeCloudDataManager.executeGetDeviceById(deviceId);

				if (device == null) {
					throw new Exception("Unable to get device (id: " + deviceId + ")");
				}

				// The unlink runs before the stored unenrollment, so if it throws, this device
				// stays enrolled.
				unlinkAgilityDevice(device);

				// Success requires code 0 and a returned device. Any other code is thrown with its
				// value, which gives a 500.
				DeviceUnenrollmentResult result = enDeCloudDataManager.executeUnenrollingDevice(deviceId);	
				
				if (result == null) {
					throw new Exception("Unable to unenroll device (device id: " + deviceId + ")");
				} else {
					int resultCode = result.getCode();
					Device unenrolledDevice = result.getDevice();
					if (resultCode == 0 && unenrolledDevice != null) {
						// Dropping both cache entries keeps the device list from overlaying stale
						// telemetry on the unenrolled device.
						String deviceKey = enDeCloudDataManager.getDeviceKey(unenrolledDevice.getModel(), 
																		     unenrolledDevice.getSerialNumber());
						if (deviceKey != null) {
							enDeCloudDataManager.deviceTmpMap.remove(deviceKey);
							enDeCloudDataManager.deviceDeploymentTmpMap.remove(deviceKey);
						}

						logger.info("Device unenrolled (model: " + unenrolledDevice.getModel() + 
									", sn: " + unenrolledDevice.getSerialNumber() + ")");
						
						String sessionId = sessionManager.getSessionId(unenrolledDevice.getSerialNumber());
						
						if (sessionId != null) {
							// The session is kept but refreshed with the unenrolled record before
							// the device is told through UNENROLL_DEVICE.
							sessionManager.update(sessionId, unenrolledDevice);
							
							DeviceCheck deviceCheck = enDeCloudDataManager.getDeviceCheck(unenrolledDevice);
							
							HttpStatus status = HttpStatus.OK;
							MessageDataResponse parcel = new MessageDataResponse(status.value(), 
																				 status.name(), 
																				 DeviceCommand.UNENROLL_DEVICE.name(), 
																				 deviceCheck);
							messagingTemplate.convertAndSendToUser(sessionId, "/queue/server/response", parcel);
						}

						// Broadcast to consoles with an empty profile name and group name.
						DeviceJS deviceJS = new DeviceJS(unenrolledDevice.getId(), 
														 unenrolledDevice.getSerialNumber(), 
														 unenrolledDevice.getModel(),
														 unenrolledDevice.getOsName(), 
													     unenrolledDevice.getOsVersion(), 
													     unenrolledDevice.getOsCustomBuild(), 
													     unenrolledDevice.getAgentVersion(),
													     unenrolledDevice.getBatteryCapacity(), 
													     unenrolledDevice.getWifiSignal(), 
													     unenrolledDevice.getStatus().getId(), 
													     unenrolledDevice.getProfileId(),
													     "", 
													     GeneralDefines.GENERAL_DATE_FORMAT.format(unenrolledDevice.getUpdateTime()), 
													     unenrolledDevice.getIp(), 
													     unenrolledDevice.isRemoteControlSupported(), 
													     unenrolledDevice.getAlias(), 
													     "");
						messagingTemplate.convertAndSend("/topic/console/device/status", deviceJS);
					} else {
						throw new Exception("Unable to unenroll device (device id: " + deviceId + ", error: " + resultCode + ")");
					}
				}
			}
			
			return getResponse(HttpStatus.OK);
		} catch (Exception e) {
			if (e instanceof EnDeCloudException) {
				EnDeCloudException enDeCloudException = (EnDeCloudException) e;
				int errorCode = enDeCloudException.getErrorCode();
				
				logger.error(enDeCloudException.getMessage() + " (error code: " + errorCode + ")");
				
				if (errorCode == ErrorCode.INVALID_REQUEST_PARAMETER) {
					return getResponse(HttpStatus.BAD_REQUEST);
				} else if (errorCode == ErrorCode.DEVICE_NOT_FOUND) {
					return getResponse(HttpStatus.BAD_REQUEST);
				} else if (errorCode == 1015) {
					return getErrorResponse(HttpStatus.FORBIDDEN, 
										    "EnDeCloud license has been expired. Please update license.");
				} else {
					return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
				}
			} else if (e instanceof ConnectException) {
				// Hide the API host address in the logged error
				String apiHostRegex = "edcs.service.example(/([0-9]+\\.){3}[0-9]+:[0-9]+)?";
				String errorContent = e.getMessage();

				// replaceAll runs only when the host name appears at all; otherwise the message is
				// logged as it is.
				if (errorContent.contains("edcs.service.example")) {
					errorContent = errorContent.replaceAll(apiHostRegex, "EDC application server");
				}
				
				logger.error(errorContent);
				
				return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
			} else {
				logger.error(e.getMessage(), e);
				return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
			}
		} finally {
			enDeCloudDataManager.setUnenrollingOrDeletingDevices(false);
		}
	}
	
	@PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
	@DeleteMapping(value = "/console/device")
	public ResponseEntity<ResponseResult> deleteDevice(@RequestBody GeneralCommandRequestData requestData) {		
		try {
			if (requestData.getDeviceIds() == null || requestData.getDeviceIds().isEmpty()) {
				return getResponse(HttpStatus.BAD_REQUEST);
			}
			
			enDeCloudDataManager.setUnenrollingOrDeletingDevices(true);
			
			for (Integer deviceId : requestData.getDeviceIds()) {
				if (deviceId == null) {
					continue;
				}
				
				// Same per-id rules as unenroll: a null id is skipped, and a missing device aborts
				// the request after earlier ids have already been deleted.
				Device device = enDeCloudDataManager.executeGetDeviceById(deviceId);

				if (device == null) {
					throw new Exception("Unable to get device (id: " + deviceId + ")");
				}

				unlinkAgilityDevice(device);

				// Built from the record fetched before deletion. The key, the log entry and both
				// notifications below all use this earlier record, not result.getDevice().
				DeviceCheck deviceCheck = enDeCloudDataManager.getDeviceCheck(device);
				
				DeviceDeletionResult result = enDeCloudDataManager.executeDeletingDevice(deviceId);	
				
				if (result == null) {
					throw new Exception("Unable to delete device (device id: " + deviceId + ")");
				} else if (result.getCode() == 0 && result.getDevice() != null) {
					String deviceKey = enDeCloudDataManager.getDeviceKey(device.getModel(), device.getSerialNumber());
					if (deviceKey != null) {
						enDeCloudDataManager.deviceTmpMap.remove(deviceKey);
						enDeCloudDataManager.deviceDeploymentTmpMap.remove(deviceKey);
					}

					logger.info("Device deleted (model: " + device.getModel() + 
								", sn: " + device.getSerialNumber() + ")");
					
					String sessionId = sessionManager.getSessionId(device.getSerialNumber());
					
					if (sessionId != null) {
						// Unlike unenroll, the session entry is removed, and the device is then
						// sent the UNENROLL_DEVICE command.
						sessionManager.remove(sessionId);
						
						HttpStatus status = HttpStatus.OK;
						MessageDataResponse parcel = new MessageDataResponse(status.value(), 
																			 status.name(), 
																			 DeviceCommand.UNENROLL_DEVICE.name(), 
																			 deviceCheck);
						messagingTemplate.convertAndSendToUser(sessionId, "/queue/server/response", parcel);
					}

					// Consoles receive only the id of the deleted device, on the deletion topic.
					Map<String, Integer> data = new HashMap<>();
					data.put("deviceId", device.getId());
					
					messagingTemplate.convertAndSend("/topic/console/device/deletion", data);
				} else {
					// The result object itself is concatenated into the message here, not its
					// code.
					throw new Exception("Unable to delete device (device id: " + deviceId + ", error: " + result + ")");
				}
			}
			
			return getResponse(HttpStatus.OK);
		} catch (Exception e) {
			if (e instanceof EnDeCloudException) {
				EnDeCloudException enDeCloudException = (EnDeCloudException) e;
				int errorCode = enDeCloudException.getErrorCode();
				
				logger.error(enDeCloudException.getMessage() + " (error code: " + errorCode + ")");
				
				if (errorCode == ErrorCode.INVALID_REQUEST_PARAMETER) {
					return getResponse(HttpStatus.BAD_REQUEST);
				} else if (errorCode == ErrorCode.DEVICE_NOT_FOUND) {
					return getResponse(HttpStatus.BAD_REQUEST);
				} else if (errorCode == 1015) {
					return getErrorResponse(HttpStatus.FORBIDDEN, 
										    "EnDeCloud license has been expired. Please update license.");
				} else {
					return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
				}
			} else if (e instanceof ConnectException) {
				// Hide the API host address in the logged error
				String apiHostRegex = "edcs.service.example(/([0-9]+\\.){3}[0-9]+:[0-9]+)?";
				String errorContent = e.getMessage();

				if (errorContent.contains("edcs.service.example")) {
					errorContent = errorContent.replaceAll(apiHostRegex, "EDC application server");
				}
				
				logger.error(errorContent);
				
				return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
			} else {
				logger.error(e.getMessage(), e);
				return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
			}
		} finally {
			enDeCloudDataManager.setUnenrollingOrDeletingDevices(false);
		}
	}

	@PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
	@PutMapping(value = "/console/device/settings")
	public ResponseEntity<ResponseResult> updateDeviceSettings(@RequestBody Map<String, String> requestData) {
		try {
			if (requestData == null || requestData.isEmpty()) {
				return getResponse(HttpStatus.BAD_REQUEST);
			}

			DeviceSettingsUpdateResult result = enDeCloudDataManager.executeUpdateDeviceSettings(requestData);

			if (result == null) {
				throw new Exception("Unable to update device settings");
			} else {
				int resultCode = result.getCode();
				
				// Failures come back as result codes, not exceptions. An invalid alias gets its
				// own 400 message, and code 1015 gets 403.
				if (resultCode == ErrorCode.INVALID_REQUEST_PARAMETER) {
					return getResponse(HttpStatus.BAD_REQUEST);
				} else if (resultCode == ErrorCode.DEVICE_ALIAS_NOT_MEET_REQUIREMENT) {
					return getErrorResponse(HttpStatus.BAD_REQUEST, "Device name is invalid");
				} else if (resultCode == 1015) {
					return getErrorResponse(HttpStatus.FORBIDDEN, 
										    "EnDeCloud license has been expired. Please update license.");
				} else if (resultCode == ErrorCode.DEVICE_NOT_FOUND) {
					return getResponse(HttpStatus.BAD_REQUEST);
				} else if (resultCode == 0 && result.getDevice() != null) {
					Device device = result.getDevice();
					
					String deviceKey = enDeCloudDataManager.getDeviceKey(device.getModel(), device.getSerialNumber());
					
					// Keeps the cached copy's alias in step with the stored device.
					if (enDeCloudDataManager.deviceTmpMap.containsKey(deviceKey)) {
						DeviceTmp deviceTmp = enDeCloudDataManager.deviceTmpMap.get(deviceKey);
						deviceTmp.setAlias(device.getAlias());
					}
					
					String sessionId = sessionManager.getSessionId(device.getSerialNumber());
					
					if (sessionId != null) {
						// The session is refreshed with the new record, and the device is sent its
						// alias under SET_DEVICE_ALIAS.
						sessionManager.update(sessionId, device);

						DeviceCheck deviceCheck = enDeCloudDataManager.getDeviceCheck(device);
						
						DeviceSettingsData deviceSettingsData = new DeviceSettingsData(device.getAlias(), deviceCheck);
						
						HttpStatus status = HttpStatus.OK;
						MessageDataResponse parcel = new MessageDataResponse(status.value(), 
																			 status.name(), 
																			 DeviceCommand.SET_DEVICE_ALIAS.name(), 
																			 deviceSettingsData);
						messagingTemplate.convertAndSendToUser(sessionId, "/queue/server/response", parcel);
					}
					
					// The profile name falls back to "" when the device's profile is not in the
					// map.
					Profile profile = enDeCloudDataManager.getProfileFromMap(device.getProfileId());
					String profileName = "";
					
					if (profile != null) {
						profileName = profile.getName();
					}
					
					String groupName = enDeCloudDataManager.getDeviceGroupNameFromMap(device.getId());

					// Unlike the unenroll broadcast, this one fills in the profile and group
					// names.
					DeviceJS deviceJS = new DeviceJS(device.getId(), 
													 device.getSerialNumber(), 
													 device.getModel(), 
													 device.getOsName(), 
												     device.getOsVersion(), 
												     device.getOsCustomBuild(), 
												     device.getAgentVersion(),
												     device.getBatteryCapacity(), 
												     device.getWifiSignal(), 
												     device.getStatus().getId(), 
												     device.getProfileId(), 
												     profileName, 
												     GeneralDefines.GENERAL_DATE_FORMAT.format(device.getUpdateTime()), 
												     device.getIp(), 
												     device.isRemoteControlSupported(), 
												     device.getAlias(), 
												     groupName);
					messagingTemplate.convertAndSend("/topic/console/device/status", deviceJS);
				} else {
					throw new Exception("Unable to update device settings");
				}
			}
			
			return getResponse(HttpStatus.OK);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Resolves ids to DeviceCheck entries in request order. Null ids and ids with no stored device
	 * are skipped. Exceptions from the data manager propagate, so the caller's error-code mapping
	 * applies to them.
	 */
	private List<DeviceCheck> getDeviceCheckList(List<Integer> deviceIds) throws Exception {
		List<DeviceCheck> deviceCheckList = new ArrayList<>();
		
		for (Integer deviceId : deviceIds) {
			if (deviceId == null) {
				continue;
			}

			Device device = enDeCloudDataManager.executeGetDeviceById(deviceId);
			
			if (device == null) {
				continue;
			}
			
			DeviceCheck deviceCheck = enDeCloudDataManager.getDeviceCheck(device);
			deviceCheckList.add(deviceCheck);
		}
		
		return deviceCheckList;
	}
	
	/**
	 * Clears local agility data, then sends a remote unlink request only when a usable account
	 * exists. Every failure is logged here and rethrown, which aborts the caller's unenroll or
	 * delete loop.
	 */
	private void unlinkAgilityDevice(Device device) throws Exception {
		try {
			// The local clear runs first and must return 0, or the unlink fails before any remote
			// call.
			int result = enDeCloudDataManager.executeClearAgilityData(device.getSerialNumber(), device.getModel());
			
			if (result != 0) {
				throw new Exception("Unable to clear agility data (model: " + device.getModel() + ", sn: " + device.getSerialNumber() + ")");
			}
			
			logger.info("Agility data cleared (model: " + device.getModel() + ", sn: " + device.getSerialNumber() + ")");
			
			AgilityAccount agilityAccount = enDeCloudDataManager.executeGetAgilityAccount();
			
			if (agilityAccount == null) {
				throw new Exception("Unable to get agility account");
			}
			
			// With no username, or an account that is unverified or invalid, it returns normally
			// after the local clear, and no request is sent.
			if (agilityAccount.getUsername() == null || agilityAccount.getUsername().isEmpty() || 
				!agilityAccount.isVerified() || !agilityAccount.isValid()) 
			{
				return;
			}
			
			String data = enDeCloudDataManager.executeGetRequestingAgilityDeviceUnlinkingData(device.getSerialNumber(), device.getModel());

			if (data == null) {
				throw new Exception("Unable to get requesting agility device unlinking data (model: " + 
									device.getModel() + ", sn: " + device.getSerialNumber() + ")");
			}

			Headers headers = new Headers.Builder().add("content-type", "text/plain; charset=utf-8").build();
			
			// The body is the plain-text payload the data manager prepared for this model and
			// serial number.
			okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(data, GeneralDefines.TEXT_PLAIN_MEDIA_TYPE);
			
			// The endpoint path is joined to the staging or production base URL by GeneralDefines.
			Request request = new Request.Builder().url(GeneralDefines.getEDCSApiURL("/ai/dv/ulk", 
																					 customServerConfiguration.isStagingEnvironment()))
												   .headers(headers)
												   .put(requestBody)
												   .build();
			Call call = httpClient.newCall(request);
			
			// A blocking call: the unenroll or delete request waits for this round trip.
			Response response = call.execute();
			
			int statusCode = response.code();
			
			// Both 200 and 404 from the server go on to the body check below. Any other HTTP code
			// closes the response and throws.
			if (statusCode != HttpStatus.OK.value() && statusCode != HttpStatus.NOT_FOUND.value()) {
				response.close();
				throw new Exception("Error occurred for sending agility device unlinking request (status code: " + statusCode + ")");
			}
			
			ResponseBody responseBody = response.body();
			
			if (responseBody == null) {
				throw new Exception("Response body empty for agility device unlinking request");
			}
			
			// string() reads the whole body and closes it.
			String responseBodyContent = responseBody.string();
			
			// A body that is not JSON makes the constructor throw, which fails the unlink.
			JSONObject responseData = new JSONObject(responseBodyContent);
			
			if (!responseData.has("status")) {
				throw new Exception("Status not found in response data for agility device unlinking request");
			}
			
			int status = responseData.getInt("status");
			
			// The JSON "status" decides the outcome separately from the HTTP code. A 404 is only a
			// warning, so the unenroll or delete continues; any other value throws.
			if (status == HttpStatus.OK.value()) {
				logger.info("Agility device unlinked successfully (model: " + device.getModel() + 
							", sn: " + device.getSerialNumber() + ")");
			} else if (status == HttpStatus.NOT_FOUND.value()) {
				logger.warn("Agility account or device not found for device linking (model: " + device.getModel() + 
							", sn: " + device.getSerialNumber() + ")");
			} else {
				throw new Exception("Error occurred for sending agility device unlinking request (status: " + status + ")");
			}
		} catch (Exception e) {
			// Logged here and rethrown, so the same failure is logged again by the calling
			// handler.
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

}
