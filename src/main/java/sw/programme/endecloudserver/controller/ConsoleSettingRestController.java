/*
 * Handles a PUT request that lets the logged-in console user change their own password. The
 * username comes only from the HTTP session, never from the request body. All three password
 * fields must be non-empty before the data manager is called. Any nonzero result from the data
 * manager is rethrown as an EnDeCloudException, so that a single catch block turns error codes
 * into HTTP statuses and user-facing messages.
 */
package sw.programme.endecloudserver.controller;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.model.ResponseResult;
import sw.programme.endecloudserver.model.UserCredentialChangeRequestData;
import sw.programme.endecloudserver.type.EnDeCloudException;
import sw.programme.endecloudserver.type.ErrorCode;

@RestController
public class ConsoleSettingRestController extends BaseRestController {
    private final Logger logger = LoggerFactory.getLogger(ConsoleSettingRestController.class);

    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;

    @PutMapping(value = "/console/setting/user/credential")
    public ResponseEntity<ResponseResult> changeUserCredential(HttpSession session,
                                                               @RequestBody UserCredentialChangeRequestData userData) {
        try {
            // Reads the name stored under "login_user"; if the attribute is missing the value is
            // null, and the check below answers 400.
            String username = (String) session.getAttribute("login_user");
            // Blank strings count as missing, so an empty current password is rejected here with
            // 400 and never reaches the password check in the data manager.
            if (userData == null || userData.getCurrentPassword() == null || userData.getCurrentPassword().isEmpty() ||
                    userData.getNewPassword() == null || userData.getNewPassword().isEmpty() ||
                    userData.getNewPasswordConfirm() == null || userData.getNewPasswordConfirm().isEmpty() ||
                    username == null || username.isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            int ret = enDeCloudDataManager.executeChangeUserCredential(username, userData.getCurrentPassword(),
                    userData.getNewPassword(), userData.getNewPasswordConfirm());
            // Zero means success; for example, a return of ErrorCode.CURRENT_PASSWORD_NOT_CORRECT
            // is thrown here and comes back from the catch block as 403 with its message.
            if (ret != 0) {
                throw new EnDeCloudException("Unable to change user credential", ret);
            }
            return getResponse(HttpStatus.OK);
        } catch (Exception e) {
            // Only data manager codes get specific responses, and they are logged with the code
            // but without a stack trace.
            if (e instanceof EnDeCloudException) {
                EnDeCloudException enDeCloudException = (EnDeCloudException) e;
                int errorCode = enDeCloudException.getErrorCode();
                logger.error(e.getMessage() + " (error code: " + errorCode + ")");
                if (errorCode == ErrorCode.INVALID_REQUEST_PARAMETER) {
                    return getResponse(HttpStatus.BAD_REQUEST);
                } else if (errorCode == ErrorCode.NEW_PASSWORD_CONFIRMATION_NOT_MATCH) {
                    return getErrorResponse(HttpStatus.BAD_REQUEST,
                            "Fail to change password. New password confirmation does not match.");
                } else if (errorCode == ErrorCode.NEW_PASSWORD_EQUALS_TO_CURRENT_PASSWORD) {
                    return getErrorResponse(HttpStatus.BAD_REQUEST,
                            "Fail to change password. New password equals to current password.");
                } else if (errorCode == ErrorCode.PASSWORD_NOT_MEET_PASSWORD_REQUIREMENT) {
                    return getErrorResponse(HttpStatus.BAD_REQUEST,
                            "Fail to change password. New password does not meet password requirement.");
                } else if (errorCode == ErrorCode.CURRENT_PASSWORD_NOT_CORRECT) {
                    return getErrorResponse(HttpStatus.FORBIDDEN,
                            "Fail to change password. Current password is not correct.");
                } else if (errorCode == ErrorCode.USER_NOT_FOUND) {
                    // A user missing from storage gets a bare 400 with no message, not 404.
                    return getResponse(HttpStatus.BAD_REQUEST);
                } else {
                    // Any code not listed above is treated as a server failure.
                    return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
                }
            }
            // Other exceptions, such as one thrown inside the data manager call, are logged with a
            // full stack trace and answered with 500.
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
