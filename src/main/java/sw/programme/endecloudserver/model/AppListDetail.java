/*
 * Holds the same fields as AppList plus its AppListAppInfo entries; the fields are final, but the
 * apps list reference is stored as passed and not copied.
 */
package sw.programme.endecloudserver.model;

import java.util.List;

public final class AppListDetail {
    private final int id;
    private final String name;
    private final int type;
    private final String updateTime;
    private final List<AppListAppInfo> apps;

    public AppListDetail(int id, String name, int type, String updateTime, List<AppListAppInfo> apps) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.updateTime = updateTime;
        this.apps = apps;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public List<AppListAppInfo> getApps() {
        return apps;
    }
}
