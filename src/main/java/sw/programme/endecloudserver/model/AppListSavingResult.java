/*
 * Mutable result of saving an app list: an int code, zero by default, and the AppList, null until
 * set.
 */
package sw.programme.endecloudserver.model;

public class AppListSavingResult {
    private int code;
    private AppList appList;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public AppList getAppList() {
        return appList;
    }

    public void setAppList(AppList appList) {
        this.appList = appList;
    }
}
