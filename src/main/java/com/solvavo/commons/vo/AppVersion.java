package com.solvavo.commons.vo;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies one version of an app (or of a service inside it): the app id plus the version
 * string. Used as the key of the app caches, so two instances with the same id and version are
 * equal. The version may be null when only the app is meant.
 */
public class AppVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String version;

    public AppVersion(String appId, String version) {
        this.appId = appId;
        this.version = version;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AppVersion)) {
            return false;
        }
        AppVersion other = (AppVersion) obj;
        return Objects.equals(appId, other.appId) && Objects.equals(version, other.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, version);
    }

    /**
     * "appId_version" (or only the app id when there is no version); also used as the namespace of
     * the app's scripts and inside cache hash keys.
     */
    @Override
    public String toString() {
        return version == null ? String.valueOf(appId) : appId + "_" + version;
    }
}
