/*
 * Lets the console read the stored agility account and replace it after a remote service verifies
 * the credentials. For verification, EnDeCloudDataManager builds a payload from the username and
 * password. The payload is posted as plain text with the shared OkHttpClient to an API URL chosen
 * by the staging flag, and the JSON reply is read for a status field. The account is saved only
 * when that status is 200. A remote 400, or a save rejected as an invalid parameter, becomes a 400
 * to the console, and other failures become 500.
 */
package sw.programme.endecloudserver.controller;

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
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import sw.programme.endecloudserver.configuration.CustomServerConfiguration;
import sw.programme.endecloudserver.constant.GeneralDefines;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.model.AgilityAccount;
import sw.programme.endecloudserver.model.AgilityAccountVerificationRequestData;
import sw.programme.endecloudserver.model.ResponseResult;
import sw.programme.endecloudserver.type.ErrorCode;

@RestController
public class ConsoleAgilityRestController extends BaseRestController {

    private final Logger logger = LoggerFactory.getLogger(ConsoleAgilityRestController.class);

    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;

    @Autowired
    private OkHttpClient httpClient;

    @Autowired
    private CustomServerConfiguration customServerConfiguration;

    @GetMapping("/console/agility/account")
    public ResponseEntity<ResponseResult> getAgilityAccount() {
        try {
            AgilityAccount agilityAccount = enDeCloudDataManager.executeGetAgilityAccount();
            if (agilityAccount == null) {
                throw new Exception("Unable to get agility account");
            }

            return getResponse(HttpStatus.OK, agilityAccount);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Only admin or manager roles may replace the account.
     */
    @PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
    @PostMapping("/console/agility/account/verification")
    public ResponseEntity<ResponseResult> verifyAccount(@RequestBody AgilityAccountVerificationRequestData requestData) {
        try {
            // Blank or missing credentials are rejected before any remote call is made.
            if (requestData == null || requestData.getUsername() == null || requestData.getUsername().isEmpty() ||
                    requestData.getPassword() == null || requestData.getPassword().isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }

            if (!isValidAgilityAccount(requestData.getUsername(), requestData.getPassword())) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            // Saving happens only after remote verification succeeds. The manager returns 0 on
            // success, and INVALID_REQUEST_PARAMETER is the only code treated as the caller's
            // fault.
            int result = enDeCloudDataManager.executeSaveAgilityAccount(requestData.getUsername(), requestData.getPassword());
            if (result == ErrorCode.INVALID_REQUEST_PARAMETER) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            if (result != 0) {
                throw new Exception("Unable to save agility account");
            }

            return getResponse(HttpStatus.OK);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns true when the remote status field is 200 and false when it is 400. The HTTP code and
     * the status field in the body are checked separately, so an HTTP 200 whose body says 400
     * still yields false. Any other outcome throws, and the caller turns that into 500.
     */
    private boolean isValidAgilityAccount(String username, String password) throws Exception {
        String data = enDeCloudDataManager.executeGetRequestingAgilityAccountVerificationData(username, password);
        if (data == null) {
            throw new Exception("Unable to get requesting agility account verification data");
        }

        Headers headers = new Headers.Builder()
                .add("content-type", "text/plain; charset=utf-8")
                .build();
        // The manager-built payload is sent unchanged as the plain-text body, with a content-type
        // header added explicitly.
        okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(data, GeneralDefines.TEXT_PLAIN_MEDIA_TYPE);

        Request request = new Request.Builder()
                .url(GeneralDefines.getEDCSApiURL("/ai/ac/vf", customServerConfiguration.isStagingEnvironment()))
                .headers(headers)
                .post(requestBody)
                .build();

        Call call = httpClient.newCall(request);
        // The call is synchronous: the request thread blocks until the remote service answers or
        // the client's timeouts fire.
        Response response = call.execute();
        int statusCode = response.code();
        // HTTP 200 and 400 are both parsed for a status field. Every other code throws at once.
        if (statusCode == 200 || statusCode == 400) {
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new Exception("Response body empty for agility account verification request");
            } else {
                // OkHttp's string() reads the whole body and then closes it, so this branch
                // releases the response without an explicit close.
                String responseBodyContent = responseBody.string();
                // Content that is not JSON makes JSONObject throw, which ends as 500.
                JSONObject responseData = new JSONObject(responseBodyContent);
                if (!responseData.has("status")) {
                    throw new Exception("Status not found in response data for agility account verification request");
                } else {
                    // A status field that is not numeric makes getInt throw, which is also
                    // reported as 500.
                    int status = responseData.getInt("status");
                    if (status == 200) {
                        return true;
                    } else if (status == 400) {
                        return false;
                    } else {
                        throw new Exception("Error occurred for sending agility data (status: " + status + ")");
                    }
                }
            }
        } else {
            // The unread response is closed here to free its connection before the exception is
            // thrown.
            response.close();
            throw new Exception("Error occurred for sending agility account verification request (status code: " + statusCode + ")");
        }
    }
}
