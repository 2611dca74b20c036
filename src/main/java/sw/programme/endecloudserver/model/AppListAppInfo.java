package sw.programme.endecloudserver.model;

/**
 * One app of an app list: its name and package name.
 */
public class AppListAppInfo {

    private final String appName;
    private final String packageName;

    public AppListAppInfo(String appName, String packageName) {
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
