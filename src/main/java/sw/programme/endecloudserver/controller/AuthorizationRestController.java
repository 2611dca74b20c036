/*
 * Issues an access token to a device that posts its model, serial number, profile id and a
 * checksum. EnDeCloudDataManager recomputes the checksum from the same three fields and it is
 * compared with the one sent. Next the profile must exist, and only then is a token built, with an
 * issuer derived from the configured server address and port. Every rejection is a bare 400 and
 * any thrown error is a 500.
 */
package sw.programme.endecloudserver.controller;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import sw.programme.endecloudserver.configuration.CustomServerConfiguration;
import sw.programme.endecloudserver.constant.GeneralDefines;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.model.DeviceToken;
import sw.programme.endecloudserver.model.DeviceTokenRequestData;
import sw.programme.endecloudserver.model.Profile;
import sw.programme.endecloudserver.model.ResponseResult;

@RestController
public class AuthorizationRestController extends BaseRestController {

    private final Logger logger = LoggerFactory.getLogger(AuthorizationRestController.class);

    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;

    @Autowired
    private CustomServerConfiguration customServerConfiguration;

    @PostMapping("/device/token")
    public ResponseEntity<ResponseResult> deviceToken(HttpServletRequest httpRequest, @RequestBody DeviceTokenRequestData requestData) {
        try {
            // A profile id of 0 counts as missing, like an empty string, so such requests never
            // reach the checksum step.
            if (requestData.getModel() == null || requestData.getModel().isEmpty() ||
                    requestData.getSerialNumber() == null || requestData.getSerialNumber().isEmpty() ||
                    requestData.getProfileId() == 0 ||
                    requestData.getChecksum() == null || requestData.getChecksum().isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }

            String checksum = enDeCloudDataManager.getDeviceTokenRequestingChecksum(requestData.getSerialNumber(), requestData.getModel(), requestData.getProfileId());
            // The comparison is exact, so a checksum that differs only in letter case is rejected.
            if (!checksum.equals(requestData.getChecksum())) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }

            // A matching checksum is not enough: the profile id must also resolve to a stored
            // profile.
            Profile profile = enDeCloudDataManager.executeGetProfileById(requestData.getProfileId());
            if (profile == null) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }

            // The issuer is built on each request from the configured address and port, not
            // cached.
            String accessToken = enDeCloudDataManager.getDeviceToken(GeneralDefines.getJWTIssuer(customServerConfiguration.getServerAddress(), customServerConfiguration.getServerPort()), requestData.getSerialNumber(), requestData.getModel(), requestData.getProfileId());
            DeviceToken deviceToken = new DeviceToken(accessToken);
            return getResponse(HttpStatus.OK, deviceToken);
        } catch (Exception e) {
            // Unexpected failures are logged and answered with a 500 whose body holds only the
            // status.
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

}
