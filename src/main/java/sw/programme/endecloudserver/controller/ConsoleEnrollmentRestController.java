/*
 * Builds device enrollment data for the console. One endpoint validates a request and returns two
 * URLs carrying the same encoded query. Two other endpoints turn that query back into enrollment
 * JSON and serve it either as a 300x300 PNG QR code or as a downloadable file.
 * EnDeCloudDataManager both produces and parses the query string, so createEnrollmentBarcode and
 * getEnrollmentData depend on it for a matching format. Because the query comes back from the
 * client, the readers repeat every check the creator made. Server address and port come from
 * Spring properties, falling back to the local host address and
 * GeneralDefines.DEFAULT_SERVER_PORT.
 */
package sw.programme.endecloudserver.controller;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import sw.programme.endecloudserver.constant.GeneralDefines;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.model.EnrollmentBarcodeQueryData;
import sw.programme.endecloudserver.model.EnrollmentBarcodeRequestData;
import sw.programme.endecloudserver.model.EnrollmentBarcodeResponse;
import sw.programme.endecloudserver.model.EnrollmentInfo;
import sw.programme.endecloudserver.model.Profile;
import sw.programme.endecloudserver.model.ResponseResult;
import sw.programme.endecloudserver.type.EnDeCloudException;
import sw.programme.endecloudserver.type.ErrorCode;
import sw.programme.endecloudserver.type.WiFiSecurityType;

@RestController
public class ConsoleEnrollmentRestController extends BaseRestController {
    /**
     * Used both in the image endpoint's mapping and in the URL built by createEnrollmentBarcode;
     * changing it changes both together.
     */
    private static final String ENROLLMENT_QR_CODE_IMAGE_URI = "/console/enrollment/qrcode/image";
    /**
     * Used both in the file endpoint's mapping and in the file URL handed back to the console.
     */
    private static final String ENROLLMENT_FILE_URI = "/console/enrollment/file";

    private final Logger logger = LoggerFactory.getLogger(ConsoleEnrollmentRestController.class);

    @Autowired
    private Environment environment;

    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;

    /**
     * Profile id 0 is rejected. When Wi-Fi provisioning is on, SSID, security type and password
     * must all be non-blank and the type must not resolve to UNKNOWN; otherwise the answer is 400.
     */
    @PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
    @PostMapping("/console/enrollment/qrcode")
    public ResponseEntity<ResponseResult> createEnrollmentBarcode(@RequestBody EnrollmentBarcodeRequestData requestData) {
        try {
            // Validate request data
            if (requestData.getProfileId() == 0) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }

            boolean wifiProvisioningEnabled = requestData.isWifiProvisioningEnabled();
            // Wi-Fi fields are checked only when provisioning is on; otherwise they may be null
            // and are turned into empty strings further down.
            if (wifiProvisioningEnabled) {
                if (requestData.getWifiSSID() == null || requestData.getWifiSSID().trim().isEmpty() ||
                        requestData.getWifiSecurityType() == null || requestData.getWifiSecurityType().trim().isEmpty() ||
                        requestData.getWifiPassword() == null || requestData.getWifiPassword().trim().isEmpty()) {
                    return getResponse(HttpStatus.BAD_REQUEST);
                }

                // A security type name that resolves to UNKNOWN is refused with 400, just like a
                // blank one.
                WiFiSecurityType wiFiSecurityType = WiFiSecurityType.getByName(requestData.getWifiSecurityType());
                if (wiFiSecurityType == WiFiSecurityType.UNKNOWN) {
                    return getResponse(HttpStatus.BAD_REQUEST);
                }
            }

            int profileId = requestData.getProfileId();

            // Profile existence check
            Profile profile = enDeCloudDataManager.executeGetProfileById(profileId);
            // A missing profile is a client error here (400), unlike the null results that lead to
            // 500 elsewhere.
            if (profile == null) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }

            // Get EnDeCloud server address and port
            String serverAddr = environment.getProperty("server.address");
            // Without a server.address property, the host's own address from
            // InetAddress.getLocalHost is used; if that lookup throws UnknownHostException, the
            // request ends in 500.
            if (serverAddr == null || serverAddr.isEmpty()) {
                serverAddr = InetAddress.getLocalHost().getHostAddress();
            }

            String serverPort = environment.getProperty("server.port");
            // The port stays 0 when the property is missing or unparseable, for example "80a". A 0
            // is then replaced by the default port, and an explicit "0" also ends up as the
            // default.
            int serverPortInt = 0;
            if (serverPort != null && !serverPort.isEmpty()) {
                try {
                    serverPortInt = Integer.parseInt(serverPort);
                } catch (Exception ignored) {
                }
            }

            if (serverPortInt == 0) {
                serverPortInt = GeneralDefines.DEFAULT_SERVER_PORT;
            }

            // Get enrollment barcode query data value
            String wifiSSID = requestData.getWifiSSID();
            // Null Wi-Fi fields become empty strings before they are packed into the query value.
            if (wifiSSID == null) {
                wifiSSID = "";
            }
            String wifiSecurityType = requestData.getWifiSecurityType();
            if (wifiSecurityType == null) {
                wifiSecurityType = "";
            }
            String wifiPassword = requestData.getWifiPassword();
            if (wifiPassword == null) {
                wifiPassword = "";
            }
            // The manager folds these values into one string, which getEnrollmentData later hands
            // back to getEnrollmentBarcodeQueryData to rebuild the fields.
            String queryDataValue = enDeCloudDataManager.getEnrollmentBarcodeQueryDataValue(serverAddr, serverPortInt, profileId,
                    wifiProvisioningEnabled, wifiSSID, wifiSecurityType, wifiPassword);

            // Encode query data value
            String query = URLEncoder.encode(queryDataValue, "UTF-8");

            // Create enrollment barcode response
            String qrCodeUrl = ENROLLMENT_QR_CODE_IMAGE_URI + "?q=" + query;
            // Both URLs carry the same UTF-8 URL-encoded query, so either one yields the same
            // enrollment data.
            String fileUrl = ENROLLMENT_FILE_URI + "?q=" + query;
            EnrollmentBarcodeResponse enrollmentBarcodeResponse = new EnrollmentBarcodeResponse(qrCodeUrl, fileUrl);

            // Response
            return getResponse(HttpStatus.OK, enrollmentBarcodeResponse);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Spring decodes the q parameter before this method gets it, so getEnrollmentData receives the
     * manager's original string.
     */
    @PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
    @GetMapping(value = ENROLLMENT_QR_CODE_IMAGE_URI, produces = MediaType.IMAGE_PNG_VALUE)
    public ResponseEntity<BufferedImage> getEnrollmentBarcodeImage(@RequestParam(name = "q") String query) {
        try {
            String enrollmentData = getEnrollmentData(query);
            if (enrollmentData == null) {
                throw new Exception("Unable to get enrollment data from query");
            }

            // Generate QR code
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix bitMatrix = qrCodeWriter.encode(enrollmentData, BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(bitMatrix);

            // Response
            return ResponseEntity.ok(bufferedImage);
        } catch (Exception e) {
            // An EnDeCloudException with INVALID_REQUEST_PARAMETER, which getEnrollmentData throws
            // for every bad query, becomes 400 with no body. Other error codes are logged without
            // a stack trace, and they, like any other exception, end in 500.
            if (e instanceof EnDeCloudException) {
                EnDeCloudException enDeCloudException = (EnDeCloudException) e;
                int errorCode = enDeCloudException.getErrorCode();
                if (errorCode == ErrorCode.INVALID_REQUEST_PARAMETER) {
                    // Response
                    return ResponseEntity.badRequest().body(null);
                } else {
                    logger.error(e.getMessage() + " (error: " + errorCode + ")");
                }
            } else {
                logger.error(e.getMessage(), e);
            }

            // Response
            return ResponseEntity.internalServerError().body(null);
        }
    }

    /**
     * Serves the same JSON as the QR image, as an attachment named EnDeCloudEnrollment.json.
     */
    @PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
    @GetMapping(value = ENROLLMENT_FILE_URI, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> downloadEnrollmentFile(@RequestParam(name = "q") String query) {
        try {
            String enrollmentData = getEnrollmentData(query);
            if (enrollmentData == null) {
                throw new Exception("Unable to get enrollment data from query");
            }

            // Create file resource
            ByteArrayResource resource = new ByteArrayResource(enrollmentData.getBytes());
            HttpHeaders headers = new HttpHeaders();
            headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"EnDeCloudEnrollment.json\"");
            headers.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);

            // Response
            return ResponseEntity
                    .ok()
                    .headers(headers)
                    .body(resource);
        } catch (Exception e) {
            // Error handling mirrors the image endpoint: invalid parameter gives 400, everything
            // else gives 500.
            if (e instanceof EnDeCloudException) {
                EnDeCloudException enDeCloudException = (EnDeCloudException) e;
                int errorCode = enDeCloudException.getErrorCode();
                if (errorCode == ErrorCode.INVALID_REQUEST_PARAMETER) {
                    // Response
                    return ResponseEntity.badRequest().body(null);
                } else {
                    logger.error(e.getMessage() + " (error: " + errorCode + ")");
                }
            } else {
                logger.error(e.getMessage(), e);
            }

            // Response
            return ResponseEntity.internalServerError().body(null);
        }
    }

    /**
     * Rebuilds the query data, repeats the creator's checks but throws EnDeCloudException with
     * INVALID_REQUEST_PARAMETER instead of returning 400, and then serializes an EnrollmentInfo
     * with Gson. Address and port are read again from the current properties at this point, and
     * the profile code, not the id, goes into the JSON.
     */
    private String getEnrollmentData(String query) throws UnknownHostException, EnDeCloudException {
        if (query == null || query.isEmpty()) {
            throw new EnDeCloudException(HttpStatus.BAD_REQUEST.name(), ErrorCode.INVALID_REQUEST_PARAMETER);
        }

        // Get enrollment barcode query data based on given query
        EnrollmentBarcodeQueryData queryData = enDeCloudDataManager.getEnrollmentBarcodeQueryData(query);
        // A query from which the manager can rebuild no data is rejected as a bad request.
        if (queryData == null) {
            throw new EnDeCloudException(HttpStatus.BAD_REQUEST.name(), ErrorCode.INVALID_REQUEST_PARAMETER);
        }

        // The same profile id 0 rule as at creation, since the decoded query could carry any
        // value.
        if (queryData.getProfileId() == 0) {
            throw new EnDeCloudException(HttpStatus.BAD_REQUEST.name(), ErrorCode.INVALID_REQUEST_PARAMETER);
        }

        boolean wifiProvisioningEnabled = queryData.isWifiProvisioningEnabled();
        if (wifiProvisioningEnabled) {
            if (queryData.getWifiSSID() == null || queryData.getWifiSSID().trim().isEmpty() ||
                    queryData.getWifiSecurityType() == null || queryData.getWifiSecurityType().trim().isEmpty() ||
                    queryData.getWifiPassword() == null || queryData.getWifiPassword().trim().isEmpty()) {
                throw new EnDeCloudException(HttpStatus.BAD_REQUEST.name(), ErrorCode.INVALID_REQUEST_PARAMETER);
            }

            WiFiSecurityType wiFiSecurityType = WiFiSecurityType.getByName(queryData.getWifiSecurityType());
            if (wiFiSecurityType == WiFiSecurityType.UNKNOWN) {
                throw new EnDeCloudException(HttpStatus.BAD_REQUEST.name(), ErrorCode.INVALID_REQUEST_PARAMETER);
            }
        }

        int profileId = queryData.getProfileId();

        // Profile existence check
        Profile profile = enDeCloudDataManager.executeGetProfileById(profileId);
        // A profile id that no longer resolves to a profile makes an earlier URL answer 400.
        if (profile == null) {
            throw new EnDeCloudException(HttpStatus.BAD_REQUEST.name(), ErrorCode.INVALID_REQUEST_PARAMETER);
        }

        // Get EnDeCloud server address and port
        String serverAddr = environment.getProperty("server.address");
        if (serverAddr == null || serverAddr.isEmpty()) {
            serverAddr = InetAddress.getLocalHost().getHostAddress();
        }

        String serverPort = environment.getProperty("server.port");
        int serverPortInt = 0;
        if (serverPort != null && !serverPort.isEmpty()) {
            try {
                serverPortInt = Integer.parseInt(serverPort);
            } catch (Exception ignored) {
            }
        }

        // Same fallback as in createEnrollmentBarcode: a missing or unparseable property, or "0",
        // leads to the default port.
        if (serverPortInt == 0) {
            serverPortInt = GeneralDefines.DEFAULT_SERVER_PORT;
        }

        String wifiProvisioningData = null;
        if (wifiProvisioningEnabled) {
            wifiProvisioningData = enDeCloudDataManager.getWifiProvisioningData(queryData.getWifiSSID(), queryData.getWifiSecurityType(), queryData.getWifiPassword());
        }

        // Without provisioning, or if the manager returns null, the Wi-Fi part is an empty string
        // in the JSON rather than null.
        if (wifiProvisioningData == null) {
            wifiProvisioningData = "";
        }

        // Create enrollment file object
        String checksum = enDeCloudDataManager.getEnrollBarcodeChecksum(serverAddr, String.valueOf(serverPortInt), profile.getCode());

        // The checksum was computed from the port as text, for example "8080", together with the
        // same address and profile code that go into this object.
        EnrollmentInfo.Enrollment enrollment = new EnrollmentInfo.Enrollment(serverAddr, serverPortInt, profile.getCode(), checksum, wifiProvisioningData);
        EnrollmentInfo enrollmentInfo = new EnrollmentInfo(enrollment);

        // Convert to json string
        return new Gson().toJson(enrollmentInfo);
    }
}
