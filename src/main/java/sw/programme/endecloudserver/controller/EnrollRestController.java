/*
 * Handles device enrollment over two POST endpoints, a typed JSON body at /device/enroll and a
 * free key/value map at /v2/device/enroll. Both pass the request to EnDeCloudDataManager, which
 * does the enrollment and returns a result code with profile details. The code is then mapped to
 * an HTTP status in the same order in both methods. A zero code yields 200 carrying the profile
 * id, profile name and GeneralDefines.DATA_VERSION; any thrown error becomes a 500.
 */
package sw.programme.endecloudserver.controller;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import sw.programme.endecloudserver.constant.GeneralDefines;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.model.DeviceEnrollInfo;
import sw.programme.endecloudserver.model.DeviceEnrollRequestData;
import sw.programme.endecloudserver.model.DeviceEnrollmentResult;
import sw.programme.endecloudserver.model.ResponseResult;
import sw.programme.endecloudserver.type.ErrorCode;

@RestController
public class EnrollRestController extends BaseRestController {

  private final Logger logger = LoggerFactory.getLogger(EnrollRestController.class);

  @Autowired
  private EnDeCloudDataManager enDeCloudDataManager;

  /**
   * The request body is bound to DeviceEnrollRequestData, so the model and serial number used in
   * the log line come from its getters.
   */
  @PostMapping(value = "/device/enroll")
  public ResponseEntity<ResponseResult> enrollDevice(
    @RequestBody DeviceEnrollRequestData requestData
  ) {

    try {
      // A null result is treated as a failure: the exception below is caught at the end of the
      // method and answered with 500.
      DeviceEnrollmentResult result = this.enDeCloudDataManager.enrollDevice(requestData);

      if (result == null) {
        throw new Exception("Unable to enroll device");
      }

      int resultCode = result.getCode();

      // Code mapping, checked in order: INVALID_REQUEST_PARAMETER gives 400 with no error code;
      // 1015 and 1002 give 403 with the code as a string; DEVICE_ALREADY_ENROLLED gives 406 with
      // its code; any other non-zero code falls to the exception and 500. Only 0 reaches the
      // success path.
      if (resultCode == ErrorCode.INVALID_REQUEST_PARAMETER) {
        return this.getResponse(HttpStatus.BAD_REQUEST);
      }
      else if (resultCode == 1015) {
        return this.getErrorResponse(HttpStatus.FORBIDDEN, String.valueOf(1015));
      }
      else if (resultCode == ErrorCode.DEVICE_ALREADY_ENROLLED) {
        return this.getErrorResponse(HttpStatus.NOT_ACCEPTABLE, String.valueOf(ErrorCode.DEVICE_ALREADY_ENROLLED));
      }
      else if (resultCode == 1002) {
        return this.getErrorResponse(HttpStatus.FORBIDDEN, String.valueOf(1002));
      }
      else if (resultCode != 0) {
        // Throwing here, rather than returning, sends unknown codes through the shared catch, so
        // they are logged with a stack trace as well as answered with 500.
        throw new Exception("Unable to enroll device (system error)");
      }

      // Logged only after a zero code, so each info line means the manager reported success.
      this.logger.info(
        "Device enrolled " +
          "(model: " + requestData.getModel() +
          ", sn: " + requestData.getSerialNumber() +
          ", profile: " + result.getProfileName() + ")"
      );

      // The profile id and name come from the manager result.
      DeviceEnrollInfo deviceEnrollInfo = new DeviceEnrollInfo(
        result.getProfileId(),
        result.getProfileName(),
        GeneralDefines.DATA_VERSION
      );
      // Example: a zero code with profile id 7 and name "A" returns 200 with 7, "A" and the
      // current DATA_VERSION.
      return this.getResponse(HttpStatus.OK, deviceEnrollInfo);
    }
    catch (Exception e) {
      // Also catches runtime failures inside the manager call, such as a null pointer, and turns
      // them into 500 without exposing the message to the client.
      this.logger.error(e.getMessage(), e);
      return this.getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * The v2 body is an untyped map passed whole to the manager; this method reads only the "mod"
   * and "sn" keys, and only for logging.
   */
  @PostMapping(value = "/v2/device/enroll")
  public ResponseEntity<ResponseResult> enrollDeviceV2(
    @RequestBody Map<String, String> requestData
  ) {

    try {
      DeviceEnrollmentResult result = this.enDeCloudDataManager.executeEnrollDeviceV2(requestData);

      if (result == null) {
        throw new Exception("Unable to enroll device");
      }

      int resultCode = result.getCode();

      // The same code-to-status mapping as the first endpoint; a change to one should be mirrored
      // in the other so both versions answer alike.
      if (resultCode == ErrorCode.INVALID_REQUEST_PARAMETER) {
        return this.getResponse(HttpStatus.BAD_REQUEST);
      }
      else if (resultCode == 1015) {
        return this.getErrorResponse(HttpStatus.FORBIDDEN, String.valueOf(1015));
      }
      else if (resultCode == ErrorCode.DEVICE_ALREADY_ENROLLED) {
        return this.getErrorResponse(HttpStatus.NOT_ACCEPTABLE, String.valueOf(ErrorCode.DEVICE_ALREADY_ENROLLED));
      }
      else if (resultCode == 1002) {
        return this.getErrorResponse(HttpStatus.FORBIDDEN, String.valueOf(1002));
      }
      else if (resultCode != 0) {
        throw new Exception("Unable to enroll device (system error)");
      }

      // Map.get returns null for an absent key, so a request without "mod" or "sn" still logs,
      // showing "null".
      this.logger.info(
        "Device enrolled " +
          "(model: " + requestData.get("mod") +
          ", sn: " + requestData.get("sn") +
          ", profile: " + result.getProfileName() + ")"
      );

      DeviceEnrollInfo deviceEnrollInfo = new DeviceEnrollInfo(
        result.getProfileId(),
        result.getProfileName(),
        GeneralDefines.DATA_VERSION
      );
      return this.getResponse(HttpStatus.OK, deviceEnrollInfo);
    }
    catch (Exception e) {
      this.logger.error(e.getMessage(), e);
      return this.getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

}
