/*
 * Handles messages that add agility data for a device and sends the caller a MessageResponse
 * tagged AGILITY_DATA. It parses the request id, refuses work while devices are being unenrolled
 * or deleted, checks that the device exists, and then hands storage to EnDeCloudDataManager. Every
 * outcome, success or failure, becomes a status response that carries the request id instead of an
 * exception. Client-side problems map to 400 and everything else maps to 500.
 */
package sw.programme.endecloudserver.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.simp.annotation.SendToUser;
import org.springframework.stereotype.Controller;

import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.model.AgilityDataAddingResult;
import sw.programme.endecloudserver.model.AgilityMessageData;
import sw.programme.endecloudserver.model.MessageResponse;
import sw.programme.endecloudserver.type.EnDeCloudException;
import sw.programme.endecloudserver.type.ErrorCode;
import sw.programme.endecloudserver.type.ServerCommand;

@Controller
public class AgilityMessageController extends BaseMessageController {

    private final Logger logger = LoggerFactory.getLogger(AgilityMessageController.class);

    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;

    /**
     * The return value goes only to the user session that sent the message, on its server response
     * queue.
     */
    @MessageMapping("/add/agility/data")
    @SendToUser("/queue/server/response")
    public MessageResponse addAgilityData(@Payload AgilityMessageData messageData) {
        // Defaults to 0 so a reply can still carry an id when the incoming one is missing or not
        // numeric. The id is passed as response data, and a boxed long is never null, so the reply
        // is always a MessageDataResponse.
        long dataRequestId = 0;
        try {
            try {
                // Parse failures are swallowed. A value such as "abc" leaves dataRequestId at 0,
                // and the raw string is still passed on to the manager.
                dataRequestId = Long.parseLong(messageData.getDataRequestId());
            } catch (Exception ignored) {}

            // While devices are being unenrolled or deleted, the request gets 503 before any
            // device lookup or write.
            if (enDeCloudDataManager.isUnenrollingOrDeletingDevices()) {
                return getResponse(HttpStatus.SERVICE_UNAVAILABLE, ServerCommand.AGILITY_DATA, dataRequestId);
            }

            // An unknown device raises DEVICE_NOT_FOUND, so the catch block reports it as 400 with
            // its own log line.
            if (!enDeCloudDataManager.deviceExists(messageData.getModel(), messageData.getSerialNumber())) {
                throw new EnDeCloudException("Device not found (sn: " + messageData.getSerialNumber() + ", model: " + messageData.getModel() + ")", ErrorCode.DEVICE_NOT_FOUND);
            }

            AgilityDataAddingResult result = enDeCloudDataManager.executeAddAgilityData(messageData.getSerialNumber(), messageData.getModel(), messageData.getDataRequestId(), messageData.getDataRequestMethod(), messageData.getDataRequestDataType(), messageData.getDataRequestData(), messageData.getDataRequestTime(), messageData.getEnvironment(), messageData.getTime(), messageData.getChecksum());
            // A null result carries no error code, so it is thrown as a plain Exception and ends
            // as 500.
            if (result == null) {
                throw new Exception("Unable to add agility data (sn: " + messageData.getSerialNumber() + ", model: " + messageData.getModel() + ", data request id: " + messageData.getDataRequestId() + ")");
            } else {
                int code = result.getCode();
                // Any non-zero code from the manager is rethrown as an EnDeCloudException, so the
                // catch block picks 400 or 500 from that code.
                if (code != 0) {
                    throw new EnDeCloudException("Unable to add agility data", code);
                }

                // On success the reply carries the id returned by the manager, which replaces the
                // one parsed from the request.
                dataRequestId = result.getDataRequestId();

                logger.info("Agility data saved (sn: " + messageData.getSerialNumber() + ", model: " + messageData.getModel() + ", data request id: " + dataRequestId + ", data request time: " + messageData.getDataRequestTime());

                return getResponse(HttpStatus.OK, ServerCommand.AGILITY_DATA, dataRequestId);
            }
        } catch (Exception e) {
            if (e instanceof EnDeCloudException) {
                EnDeCloudException enDeCloudException = (EnDeCloudException) e;
                int errorCode = enDeCloudException.getErrorCode();
                // Only these three codes count as client errors and get 400.
                // INVALID_REQUEST_PARAMETER is answered without a log line, while the other two
                // are logged.
                if (errorCode == ErrorCode.DEVICE_NOT_FOUND || errorCode == ErrorCode.INVALID_REQUEST_PARAMETER || errorCode == ErrorCode.AGILITY_DATA_ALREADY_PROCESSED) {
                    if (errorCode == ErrorCode.AGILITY_DATA_ALREADY_PROCESSED) {
                        logger.error("Agility data has already been processed (sn: " + messageData.getSerialNumber() + ", model: " + messageData.getModel() + ", data request id: " + messageData.getDataRequestId() + ", data request time: " + messageData.getDataRequestTime() + ")");
                    } else if (errorCode == ErrorCode.DEVICE_NOT_FOUND) {
                        logger.error("Agility data not accepted (device not found, sn: " + messageData.getSerialNumber() + ", model: " + messageData.getModel() + ")");
                    }
                    return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.AGILITY_DATA, dataRequestId);
                } else {
                    logger.error(e.getMessage(), e);
                    return getResponse(HttpStatus.INTERNAL_SERVER_ERROR, ServerCommand.AGILITY_DATA, dataRequestId);
                }
            } else {
                // Failures that are not EnDeCloudException, including a null add result, also
                // become 500.
                logger.error(e.getMessage(), e);
                return getResponse(HttpStatus.INTERNAL_SERVER_ERROR, ServerCommand.AGILITY_DATA, dataRequestId);
            }
        }
    }

}
