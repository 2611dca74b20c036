/*
 * Immutable record of one package revision: revision id, app name, version text with its integer
 * version code, and a file description.
 */
package sw.programme.endecloudserver.model;

public class ApkRevisionJS {
    private final int id;
    private final String appName;
    private final String version;
    /**
     * Kept beside the version text; the two are not checked against each other here.
     */
    private final int versionCode;
    private final String fileDescription;

    public ApkRevisionJS(int id, String appName, String version, int versionCode, String fileDescription) {
        this.id = id;
        this.appName = appName;
        this.version = version;
        this.versionCode = versionCode;
        this.fileDescription = fileDescription;
    }

    public int getId() {
        return id;
    }

    public String getAppName() {
        return appName;
    }

    public String getVersion() {
        return version;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getFileDescription() {
        return fileDescription;
    }
}
