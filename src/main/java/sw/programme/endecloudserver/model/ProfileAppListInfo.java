/*
 * Immutable description of an app list: its id, an integer type, its name, its update time as text
 * and the package names it contains. The class is final, so it cannot be subclassed.
 */
package sw.programme.endecloudserver.model;

import java.util.List;

public final class ProfileAppListInfo {

    private final int appListId;
    private final int appListType;
    private final String appListName;
    private final String updateTime;
    /**
     * Stored by reference, so changes to the caller's list show through getPackageNames.
     */
    private final List<String> packageNames;

    public ProfileAppListInfo(int appListId, int appListType, String appListName, String updateTime
            , List<String> packageNames) {
        this.appListId = appListId;
        this.appListType = appListType;
        this.appListName = appListName;
        this.updateTime = updateTime;
        this.packageNames = packageNames;
    }

    public int getAppListId() {
        return appListId;
    }

    public int getAppListType() {
        return appListType;
    }

    public String getAppListName() {
        return appListName;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public List<String> getPackageNames() {
        return packageNames;
    }

}
