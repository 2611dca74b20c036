/*
 * Resolves and creates a per-user data directory on Windows when the object is constructed, and
 * exposes it through getPath. The base comes from the LOCALAPPDATA environment variable, or else
 * from the user home's AppData\Local, falling back to Local Settings\Application Data. Two fixed
 * subfolders are then appended and created if absent. On any other OS, or if any step throws, the
 * exception is swallowed and getPath returns null.
 */
package sw.programme.endecloudserver.model;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.SystemUtils;

public class LocalAppData {

    private Path path;

    public LocalAppData() {
        try {
            if (!SystemUtils.IS_OS_WINDOWS) {
                throw new Exception("OS is not windows");
            }
            String localAppData = System.getenv("LOCALAPPDATA");
            Path localAppDataPath;
            if (localAppData != null) {
                localAppDataPath = Paths.get(localAppData);
            } else {
                String userHome = System.getProperty("user.home");
                if (userHome == null) {
                    throw new RuntimeException("Unable to get user home dir");
                }
                Path userHomePath = Paths.get(userHome);
                if (!Files.isDirectory(userHomePath)) {
                    throw new RuntimeException("Unable to get user home dir");
                }
                localAppDataPath = userHomePath.resolve(Paths.get("AppData", "Local"));
                if (!Files.isDirectory(localAppDataPath)) {
                    localAppDataPath = userHomePath.resolve(Paths.get("Local Settings", "Application Data"));
                }
            }
            // Both branches reach this check, so an unset or non-directory LOCALAPPDATA value also
            // ends here with an exception.
            if (!Files.isDirectory(localAppDataPath)) {
                throw new RuntimeException("Unable to get local app data dir");
            }
            Path dataPath = Paths.get(localAppDataPath.toString(), "ExampleVendor", "EnDeCloud");
            if (!Files.exists(dataPath)) {
                Files.createDirectories(dataPath);
            }
            path = dataPath;
        } catch (Exception ignored) {}
    }

    public Path getPath() {
        return path;
    }

}
