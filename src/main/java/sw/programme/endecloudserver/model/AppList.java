/*
 * Immutable summary of an app list (id, name, numeric type and update time as text), with no app
 * entries; AppListDetail carries those.
 */
package sw.programme.endecloudserver.model;

public final class AppList {
    private final int id;
    private final String name;
    private final int type;
    private final String updateTime;

    public AppList(int id, String name, int type, String updateTime) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.updateTime = updateTime;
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
}
