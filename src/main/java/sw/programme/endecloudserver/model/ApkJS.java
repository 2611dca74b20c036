/*
 * Immutable view of one app package: package id, package name and app name, the latest version
 * with its revision id, description and update time, and the package's revision list.
 */
package sw.programme.endecloudserver.model;

import java.util.List;

public class ApkJS {
    private final int pkgId;
    private final String packageName;
    private final String appName;
    private final String latestVersion;
    /**
     * A separate int; nothing here ties it to an entry in revisions.
     */
    private final int latestRevisionId;
    private final String latestDescription;
    private final String updateTime;
    private final List<ApkRevisionJS> revisions;

    public ApkJS(int pkgId, String packageName, String appName, String latestVersion, int latestRevisionId, String latestDescription, String updateTime, List<ApkRevisionJS> revisions) {
        this.pkgId = pkgId;
        this.packageName = packageName;
        this.appName = appName;
        this.latestVersion = latestVersion;
        this.latestRevisionId = latestRevisionId;
        this.latestDescription = latestDescription;
        this.updateTime = updateTime;
        // The list reference is stored as passed and not copied, so later changes the caller makes
        // to that list show through getRevisions.
        this.revisions = revisions;
    }

    public int getPkgId() {
        return pkgId;
    }

    public String getPackageName() { return packageName; }

    public String getAppName() {
        return appName;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public int getLatestRevisionId() {
        return latestRevisionId;
    }

    public String getLatestDescription() {
        return latestDescription;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public List<ApkRevisionJS> getRevisions() {
        return revisions;
    }
}
