package com.solvavo.middleware.registry;

import java.sql.Blob;
import java.sql.Timestamp;

import com.solvavo.commons.vo.AppVersion;

/**
 * One published app row of the middleware database: its primary key, the app id and version, the
 * compressed (and possibly encrypted) app definition with its content type, the jar module of its
 * custom code and the time it was last updated.
 */
public class ApplicationInfo {

    private int appID;
    private String applicationId;
    private String version;
    private Blob appContent;
    private String contentType;
    private String jarModuleName;
    private Timestamp lastReloadedTime;

    /** Primary key of the app row. */
    public int getAppID() {
        return appID;
    }

    public void setAppID(int appID) {
        this.appID = appID;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** The app id and version of this row. */
    public AppVersion getAppVersion() {
        return new AppVersion(applicationId, version);
    }

    public Blob getAppContent() {
        return appContent;
    }

    public void setAppContent(Blob appContent) {
        this.appContent = appContent;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getJarModuleName() {
        return jarModuleName;
    }

    public void setJarModuleName(String jarModuleName) {
        this.jarModuleName = jarModuleName;
    }

    public Timestamp getLastReloadedTime() {
        return lastReloadedTime;
    }

    public void setLastReloadedTime(Timestamp lastReloadedTime) {
        this.lastReloadedTime = lastReloadedTime;
    }
}
