/*
 * Accepts an uploaded license file from admin or manager users and reads it as text line by line.
 * The joined text goes to EnDeCloudDataManager.executeUpdateLicense, and the returned code is
 * mapped to an HTTP status.
 */
package sw.programme.endecloudserver.controller;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.model.ResponseResult;

@RestController
public class ConsoleLicenseRestController extends BaseRestController {

    private final Logger logger = LoggerFactory.getLogger(ConsoleLicenseRestController.class);

    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;

    @PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
    @PutMapping("/console/license")
    public ResponseEntity<ResponseResult> uploadFile(@RequestParam("file") MultipartFile uploadFile) {
        try {
            StringBuilder sb = new StringBuilder();
            // Line breaks are dropped when joining, so a file holding "AB", a newline, then "CD"
            // becomes "ABCD". InputStreamReader decodes the bytes with the platform default
            // charset.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(uploadFile.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }

            String licenseData = sb.toString();
            // A file with no characters, or with only line breaks, joins to an empty string and
            // gets 400 without calling the manager.
            if (licenseData.isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }

            int result = enDeCloudDataManager.executeUpdateLicense(licenseData);
            // Result 0 means success. 1001 gives a plain 400, 1014 gives a 400 with an
            // invalid-license message, and any other code is thrown and reported as 500 by the
            // catch below.
            if (result == 1001) {
                return getResponse(HttpStatus.BAD_REQUEST);
            } else if (result == 1014) {
                return getErrorResponse(HttpStatus.BAD_REQUEST, "Invalid license. Please make sure that the license file is correct.");
            } else if (result != 0) {
                throw new Exception("Unable to update license");
            }

            return getResponse(HttpStatus.OK);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
