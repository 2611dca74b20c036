/*
 * Holds shared constants: the default port, session keys, websocket endpoints, directory names,
 * remote API paths, lock and pid file names, and HTTP settings. It also provides two URL builders
 * for the JWT issuer and the remote API. The private constructor prevents instances.
 */
package sw.programme.endecloudserver.constant;

import java.text.SimpleDateFormat;

import okhttp3.MediaType;

public class GeneralDefines {

    public static final int DEFAULT_SERVER_PORT = 18089;

    public static final String SESSION_KEY_LOGIN_USER = "login_user";
    public static final String SESSION_KEY_LOGIN_USER_OBJ = "login_user_obj";

    public static final String WS_ENDPOINT_DEVICE = "/cipherlab-endecloud";
    public static final String WS_ENDPOINT_CONSOLE_USER = "/cipherlab-console";

    public static final String UPLOAD_DIR = "upload";
    public static final String TMP_DIR = "tmp";

    // server
    public static final String EDCS_API_HOST = "edcs.example";
    public static final String EDCS_AGILITY_DATA_URI = "/ai/dt";
    public static final String EDCS_AGILITY_DEVICE_LINKING_URI = "/ai/dv/lk";
    public static final String EDCS_AGILITY_ACCOUNT_VERIFICATION_URI = "/ai/ac/vf";
    public static final String EDCS_AGILITY_DEVICE_UNLINKING_URI = "/ai/dv/ulk";

    private static final String EDCS_API_URL_FORMAT = "http://%s:28081%s";

    public static final String PACKAGE_NAME_ENDECLOUD_AGENT = "sw.programme.endecloud";

    public static final int FILE_STREAM_BUFFER_SIZE = 4096;

    public static final SimpleDateFormat GENERAL_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Created in the local app data folder and locked at startup to keep a single instance
     * running.
     */
    public static final String LOCK_FILE_NAME = "edc.lock";

    /**
     * Receives the running process id at startup and is then marked read-only.
     */
    public static final String PID_FILE_NAME = "edc.pid";

    public static final int DATA_VERSION = 4;

    public static final String LICENSE_EXPIRED_ERROR_MESSAGE = "EnDeCloud license has been expired. Please update license.";

    // http
    public static final int HTTP_CONNECTION_TIMEOUT_MILLIS = 10000;
    public static final String TEXT_PLAIN_CONTENT_TYPE = "text/plain; charset=utf-8";
    /**
     * Parsed once from the content-type string above, so the two always agree.
     */
    public static final MediaType TEXT_PLAIN_MEDIA_TYPE = MediaType.parse(TEXT_PLAIN_CONTENT_TYPE);

    public static String getJWTIssuer(String serverAddress, String serverPort) {
        return String.format("http://%s:%s", serverAddress, serverPort);
    }

    public static String getEDCSApiURL(String uri, boolean staging) {
        // The staging flag selects the alternate host; the port and path format stay the same.
        String apiHost = staging ? "rd-edcs.example" : EDCS_API_HOST;
        return String.format(EDCS_API_URL_FORMAT, apiHost, uri);
    }

    private GeneralDefines() {}
}
