/*
 * Servlet filter that only guards request paths beginning with the prefix checked in doFilter and
 * lets every other path through unchanged. For guarded paths it takes the bearer token from the
 * Authorization header and has the data manager accept it. It then decodes the token's payload and
 * requires non-empty iss, sub, mod and pfid claims. The issuer must match the one built from the
 * configured server address and port, and the device named by sub and mod must pass
 * executeValidateDevice and not be unenrolled. Any failure stops the chain and writes a 403 with a
 * JSON ResponseResult whose code identifies the cause.
 */
package sw.programme.endecloudserver.filter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Base64;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

import sw.programme.endecloudserver.configuration.CustomServerConfiguration;
import sw.programme.endecloudserver.constant.GeneralDefines;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.model.Device;
import sw.programme.endecloudserver.model.DeviceValidationResult;
import sw.programme.endecloudserver.model.ResponseResult;
import sw.programme.endecloudserver.type.DeviceStatus;
import sw.programme.endecloudserver.type.EnDeCloudException;
import sw.programme.endecloudserver.type.ErrorCode;

@Component
public class JwtAuthenticationFilter extends GenericFilterBean {

    private final Logger logger = LoggerFactory.getLogger(JwtAuthenticationFilter.class);
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;
    @Autowired
    private CustomServerConfiguration customServerConfiguration;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {

        try {

            // The cast assumes servlet HTTP requests, which is what the URI and header reads below
            // need.
            HttpServletRequest httpRequest = (HttpServletRequest) request;

            // Only requests whose URI starts with "/cipherlab-endecloud" need a device token
            if(!httpRequest.getRequestURI().startsWith("/cipherlab-endecloud")) {

                // Proceed to the next filter chain or request handler
                filterChain.doFilter(request, response);
                return;
            }

            // getDeviceToken checks the header and the token first; only then is the payload
            // decoded.
            String token = getDeviceToken(httpRequest);
            JSONObject payload = getPayload(token);
            String iss = null;

            if(payload.has("iss")) {
                iss = payload.getString("iss");
            }

            String serialNumber = null;

            // The sub claim carries the serial number and mod the model; pfid is only required to
            // be present and non-empty and is not used further here.
            if(payload.has("sub")) {
                serialNumber = payload.getString("sub");
            }

            String model = null;

            if(payload.has("mod")) {
                model = payload.getString("mod");
            }

            String profileIdStr = null;

            if(payload.has("pfid")) {
                profileIdStr = payload.getString("pfid");
            }

            if(serialNumber == null || serialNumber.isEmpty() ||
                    model == null || model.isEmpty() ||
                    iss == null || iss.isEmpty() ||
                    profileIdStr == null || profileIdStr.isEmpty()) {
                throw new EnDeCloudException("JWT token is invalid", ErrorCode.INVALID_REQUEST_PARAMETER);
            }

            // The expected issuer is derived from the configured server address and port, so a
            // token issued for another address or port is rejected.
            if(!iss.equals(GeneralDefines.getJWTIssuer(customServerConfiguration.getServerAddress(),
                    customServerConfiguration.getServerPort()))) {
                throw new EnDeCloudException("Invalid issuer (iss: " + iss + ")", ErrorCode.INVALID_REQUEST_PARAMETER);
            }

            DeviceValidationResult deviceValidationResult = enDeCloudDataManager.executeValidateDevice(serialNumber, model);

            if(deviceValidationResult == null) {
                throw new EnDeCloudException("Unable to validate device (model: " + model + ", sn: " + serialNumber + ")", ErrorCode.SYSTEM_ERROR);
            }

            int resultCode = deviceValidationResult.getCode();

            // A non-zero validation code becomes the error code in the response body.
            if(resultCode != 0) {
                throw new EnDeCloudException("Fail to validate device (error: " + resultCode + ", model: " + model + ", sn: " + serialNumber + ")", resultCode);
            }

            Device device = deviceValidationResult.getDevice();

            if(device == null) {
                throw new EnDeCloudException("Device validation error (model: " + model + ", sn: " + serialNumber + ")", ErrorCode.SYSTEM_ERROR);
            }

            DeviceStatus deviceStatus = device.getStatus();

            // Enrolled status is checked last, after the device record is known to exist.
            if(deviceStatus == DeviceStatus.UNENROLLED) {
                throw new EnDeCloudException("Device validation error (unenrolled) (model: " + model + ", sn: " + serialNumber + ")", 1004);
            }

        } catch (Exception e) {

            // Every failure uses the same 403 HTTP status; clients tell causes apart only by
            // resultStatus, which is also sent as the message text.
            HttpStatus responseStatus = HttpStatus.FORBIDDEN;
            int resultStatus;

            // Expected EnDeCloudException failures are logged by message only, while unexpected
            // exceptions, such as a bad Base64 or JSON payload, are logged with their stack trace
            // and reported as SYSTEM_ERROR.
            if (e instanceof EnDeCloudException) {

                EnDeCloudException enDeCloudException = (EnDeCloudException) e;
                resultStatus = enDeCloudException.getErrorCode();
                logger.error(enDeCloudException.getMessage());
            } else {

                resultStatus = ErrorCode.SYSTEM_ERROR;
                logger.error(e.getMessage(), e);
            }

            String resultMessage = String.valueOf(resultStatus);

            HttpServletResponse httpResponse = (HttpServletResponse) response;
            httpResponse.setStatus(responseStatus.value());
            httpResponse.setContentType("application/json");

            objectMapper.writeValue(httpResponse.getWriter(), new ResponseResult(resultStatus, resultMessage));
            // Returning here skips the filter chain, so the rejected request never reaches a
            // handler.
            return;
        }

        // Proceed to the next filter chain or request handler
        filterChain.doFilter(request, response);
    }

    /**
     * Returns the token after the "Bearer " prefix: for example "Bearer abc.def.ghi" becomes
     * "abc.def.ghi", since substring(7) drops the six letters and the space.
     */
    private String getDeviceToken(HttpServletRequest httpRequest) throws EnDeCloudException {

        String authorizationHeader = httpRequest.getHeader("Authorization");

        if (authorizationHeader == null || !authorizationHeader.startsWith("Bearer")) {
            throw new EnDeCloudException("Authorization header is invalid", ErrorCode.INVALID_REQUEST_PARAMETER);
        }

        String token = authorizationHeader.substring(7);

        if(token.isEmpty()) {
            throw new EnDeCloudException("Token is empty", ErrorCode.INVALID_REQUEST_PARAMETER);
        }

        // The data manager's isDeviceTokenValid must accept the whole token string before its
        // payload is read.
        if(!enDeCloudDataManager.isDeviceTokenValid(token)) {
            throw new EnDeCloudException("Invalid token", ErrorCode.INVALID_REQUEST_PARAMETER);
        }

        return token;
    }

    /**
     * Splits the token into its three dot-separated JWT segments and parses the middle one,
     * decoded with URL-safe Base64, as a JSON object of claims.
     */
    private JSONObject getPayload(String token) throws EnDeCloudException {

        String[] parts = token.split("\\.");

        // Anything other than exactly three segments, such as "a.b", is rejected as an invalid
        // request parameter.
        if(parts.length != 3) {
            throw new EnDeCloudException("Invalid token", ErrorCode.INVALID_REQUEST_PARAMETER);
        }

        String payload = new String(Base64.getUrlDecoder().decode(parts[1]));

        return new JSONObject(payload);
    }
}
