/*
 * Shared helpers for REST controllers that wrap a status in a ResponseEntity. The HTTP status of
 * the entity matches the numeric code and name repeated in the body.
 */
package sw.programme.endecloudserver.controller;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import sw.programme.endecloudserver.model.ResponseDataResult;
import sw.programme.endecloudserver.model.ResponseErrorResult;
import sw.programme.endecloudserver.model.ResponseResult;

public abstract class BaseRestController {

    protected ResponseEntity<ResponseResult> getResponse(HttpStatus httpStatus) {
        return getResponse(httpStatus, null);
    }

    /**
     * A null data argument yields a plain ResponseResult body. Any other value, even an empty
     * object, is wrapped in a ResponseDataResult.
     */
    protected ResponseEntity<ResponseResult> getResponse(HttpStatus httpStatus, Object data) {
        if (data != null) {
            return ResponseEntity.status(httpStatus)
                    .body(new ResponseDataResult(httpStatus.value(), httpStatus.name(), data));
        } else {
            return ResponseEntity.status(httpStatus)
                    .body(new ResponseResult(httpStatus.value(), httpStatus.name()));
        }
    }

    /**
     * Error text travels in its own ResponseErrorResult type, separate from data results.
     */
    protected ResponseEntity<ResponseResult> getErrorResponse(HttpStatus httpStatus, String error) {
        return ResponseEntity.status(httpStatus)
                .body(new ResponseErrorResult(httpStatus.value(), httpStatus.name(), error));
    }

}
