package sw.programme.endecloudserver.model;

/**
 * Immutable pair of an app name and its package name.
 */
public class ApkgInfo {

    private final String appName;
    private final String packageName;

    public ApkgInfo(String appName, String packageName) {
        this.appName = appName;
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

}
