/*
 * Admin-only REST endpoints for listing, saving and deleting console users, each delegating to
 * EnDeCloudDataManager. Every method is guarded by @PreAuthorize requiring ROLE_ADMIN, so callers
 * without that role are rejected before the method body runs. Save and delete get an integer
 * result code from the data manager and map the known codes to 400 or 403 responses with readable
 * messages. Zero means success, and any other code becomes an exception that the method's catch
 * block logs and answers with 500.
 */
package sw.programme.endecloudserver.controller;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.model.ResponseResult;
import sw.programme.endecloudserver.model.UserConfigurationRequestData;
import sw.programme.endecloudserver.model.UserJS;
import sw.programme.endecloudserver.type.ErrorCode;

@RestController
public class ConsoleUserRestController extends BaseRestController {
    private final Logger logger = LoggerFactory.getLogger(ConsoleUserRestController.class);

    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    @GetMapping(value = "/console/users")
    public ResponseEntity<ResponseResult> getUsers() {
        try {
            // A null list signals failure and ends as 500, while an empty list is a normal result
            // and is returned with 200.
            List<UserJS> userJSList = enDeCloudDataManager.executeGetUserJSList();
            if (userJSList == null) {
                throw new Exception("Unable to get users");
            }
            return getResponse(HttpStatus.OK, userJSList);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        // Reached only after an exception has been logged, because the success path returns inside
        // the try.
        return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    @PutMapping(value = "/console/user")
    public ResponseEntity<ResponseResult> saveUser(@RequestBody UserConfigurationRequestData requestData) {
        try {
            if (requestData == null) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            // All five request fields pass through unchecked, so blank or missing values are
            // judged by the data manager, which reports them as INVALID_REQUEST_PARAMETER.
            int ret = enDeCloudDataManager.executeSaveUser(requestData.getUserId(), requestData.getUsername(),
                    requestData.getPassword(), requestData.getConfirmPassword(), requestData.getRole());
            if (ret == ErrorCode.INVALID_REQUEST_PARAMETER) {
                return getResponse(HttpStatus.BAD_REQUEST);
            } else if (ret == 1015) {
                return getErrorResponse(HttpStatus.FORBIDDEN, "EnDeCloud license has been expired. Please update license.");
            } else if (ret == ErrorCode.PASSWORD_CONFIRMATION_NOT_MATCH) {
                return getErrorResponse(HttpStatus.BAD_REQUEST, "Password confirmation does not match.");
            } else if (ret == ErrorCode.PASSWORD_NOT_MEET_PASSWORD_REQUIREMENT) {
                return getErrorResponse(HttpStatus.BAD_REQUEST, "Password does not meet password requirement.");
            } else if (ret == ErrorCode.ADMIN_USER_ALREADY_EXISTED) {
                return getErrorResponse(HttpStatus.BAD_REQUEST, "User \"admin\" has already existed.");
            } else if (ret == ErrorCode.USER_EXISTED) {
                return getErrorResponse(HttpStatus.BAD_REQUEST, "User \"" + requestData.getUsername() + "\" has already existed.");
            } else if (ret == ErrorCode.USER_NOT_FOUND) {
                return getErrorResponse(HttpStatus.BAD_REQUEST, "User doesn't exist.");
            } else if (ret != 0) {
                throw new Exception("Unable to save user (error: " + ret + ")");
            }
            logger.info("User saved successfully (username: " + requestData.getUsername() + ")");
            return getResponse(HttpStatus.OK);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    @DeleteMapping(value = "/console/user/{id}")
    public ResponseEntity<ResponseResult> deleteUser(@PathVariable(value = "id") String id) {
        try {
            // The path id is checked in three steps (present, numeric, positive), and each failure
            // returns 400 without touching the data manager.
            if (id == null || id.isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            int userId;
            try {
                // Text that is not numeric or is out of int range, such as "abc" or "99999999999",
                // throws here and gets 400 rather than 500.
                userId = Integer.parseInt(id);
            } catch (Exception e) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            // Zero and negative ids are rejected, so "0" or "-3" parse but still get 400.
            if (userId <= 0) {
                return getResponse(HttpStatus.BAD_REQUEST);
            }
            int ret = enDeCloudDataManager.executeDeleteUser(userId);
            if (ret == ErrorCode.INVALID_REQUEST_PARAMETER) {
                return getResponse(HttpStatus.BAD_REQUEST);
            } else if (ret == 1015) {
                return getErrorResponse(HttpStatus.FORBIDDEN, "EnDeCloud license has been expired. Please update license.");
            } else if (ret == ErrorCode.USER_NOT_FOUND) {
                return getErrorResponse(HttpStatus.BAD_REQUEST, "User doesn't exist.");
            } else if (ret != 0) {
                // Unlisted nonzero codes are not put in this message; only the id is logged.
                throw new Exception("Unable to delete user (id: " + userId + ")");
            }
            logger.info("User deleted successfully (id: " + userId + ")");
            return getResponse(HttpStatus.OK);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
