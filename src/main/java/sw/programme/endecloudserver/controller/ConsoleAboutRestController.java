/*
 * Serves the console's about information. It loads license info through EnDeCloudDataManager,
 * works out whether the license has expired, and combines that with the build version and
 * environment flags into an AboutJS body. The website link sent to the console depends on whether
 * the server runs in the staging environment. Missing license info or any other error is logged
 * and answered with 500.
 */
package sw.programme.endecloudserver.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import sw.programme.endecloudserver.configuration.CustomServerConfiguration;
import sw.programme.endecloudserver.constant.GeneralDefines;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.model.AboutJS;
import sw.programme.endecloudserver.model.LicenseInfo;
import sw.programme.endecloudserver.model.ResponseResult;

@RestController
public class ConsoleAboutRestController extends BaseRestController {

    /**
     * This link is used in production; the test variant below is used when the staging flag is
     * set.
     */
    private final static String CAI_WEBSITE_URL = "https://ai.vendor.example/";
    private final static String CAI_TEST_WEBSITE_URL = "https://ai-test.vendor.example/";

    private final Logger logger = LoggerFactory.getLogger(ConsoleAboutRestController.class);

    @Autowired
    private BuildProperties buildProperties;

    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;

    @Autowired
    private CustomServerConfiguration customServerConfiguration;

    @GetMapping("/console/about")
    public ResponseEntity<ResponseResult> getAbout() {
        try {
            LicenseInfo licenseInfo = enDeCloudDataManager.executeGetLicenseInfo();
            if (licenseInfo == null) {
                throw new Exception("Unable to get license info");
            }

            // The license counts as expired when its expiry is at or before now, so an expiry
            // equal to the current millisecond is already expired.
            boolean expired = ((licenseInfo.getExpiredTime().getTime() - System.currentTimeMillis()) <= 0L);

            String caiWebsiteUrl = customServerConfiguration.isStagingEnvironment() ? CAI_TEST_WEBSITE_URL : CAI_WEBSITE_URL;

            // The expiry is sent both as a date string formatted with the shared format and as the
            // derived expired flag. The staging flag is sent alongside the chosen link.
            AboutJS about = new AboutJS(buildProperties.getVersion(), licenseInfo.getServerUUID(), licenseInfo.getMaxDeviceAllowed(), GeneralDefines.GENERAL_DATE_FORMAT.format(licenseInfo.getExpiredTime()), licenseInfo.isTrial(), expired, customServerConfiguration.isStagingEnvironment(), caiWebsiteUrl);
            return getResponse(HttpStatus.OK, about);
        } catch (Exception e) {
            // A null license expiry or a formatting failure lands here as well and becomes 500.
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

}
