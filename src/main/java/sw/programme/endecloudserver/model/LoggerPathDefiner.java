/*
 * Logback property definer that supplies the log directory, a "logs" folder under the LocalAppData
 * path, or a bare relative "logs" when that path is null or empty.
 */
package sw.programme.endecloudserver.model;

import ch.qos.logback.core.PropertyDefinerBase;

import java.nio.file.Path;

public class LoggerPathDefiner extends PropertyDefinerBase {

    private final static String LOGS_DIR_NAME = "logs";

    private final LocalAppData localAppData = new LocalAppData();

    @Override
    public String getPropertyValue() {
        String value;
        Path localAppDataPath = localAppData.getPath();
        if (localAppDataPath == null || localAppDataPath.toString().isEmpty()) {
            value = LOGS_DIR_NAME;
        } else {
            // For a path D:\data this yields "D:\data/logs", because the forward slash is joined
            // literally.
            value = String.format("%s/%s", localAppDataPath.toString(), LOGS_DIR_NAME);
        }
        return value;
    }

}
