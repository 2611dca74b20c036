/*
 * Shared helpers that turn an HTTP status and a ServerCommand into the payloads sent back by
 * messaging controllers, holding the numeric status, the status name and the command name.
 */
package sw.programme.endecloudserver.controller;

import org.springframework.http.HttpStatus;

import sw.programme.endecloudserver.model.MessageDataResponse;
import sw.programme.endecloudserver.model.MessageErrorResponse;
import sw.programme.endecloudserver.model.MessageResponse;
import sw.programme.endecloudserver.type.ServerCommand;

public abstract class BaseMessageController {

    protected MessageResponse getResponse(HttpStatus httpStatus, ServerCommand command) {
        return getResponse(httpStatus, command, null);
    }

    /**
     * The payload type follows data: null gives a plain MessageResponse and anything else a
     * MessageDataResponse, so even 0L produces a data response.
     */
    protected MessageResponse getResponse(HttpStatus httpStatus, ServerCommand command, Object data) {
        if (data != null) {
            return new MessageDataResponse(httpStatus.value(), httpStatus.name(), command.name(), data);
        } else {
            return new MessageResponse(httpStatus.value(), httpStatus.name(), command.name());
        }
    }

    protected MessageResponse getErrorResponse(HttpStatus httpStatus, ServerCommand command, String error) {
        return new MessageErrorResponse(httpStatus.value(), httpStatus.name(), command.name(), error);
    }

}
