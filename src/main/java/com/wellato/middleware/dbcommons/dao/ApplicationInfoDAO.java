package com.wellato.middleware.dbcommons.dao;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.ApplicationInfo;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the published apps (app_info) of a tenant schema.
 */
public class ApplicationInfoDAO extends BaseDAO {

    private static final String COLUMNS = "select app_id, application_id, app_version, app_content, col1, jar_module,"
            + " updated_date from app_info where app_status in ('deployed','app_loading_inprogress')";

    /**
     * The deployed app of this id and version.
     *
     * @param schemaName the tenant schema, or blank for the admin database's own
     * @param envGuid the environment (the schema holds only its own apps)
     * @return the app, or null when it is not deployed
     */
    public ApplicationInfo getAppInfo(AppVersion appVersion, String schemaName, String envGuid) throws SQLException {
        List<ApplicationInfo> apps = query(schemaName, COLUMNS + " and application_id = ? and app_version = ?",
                appVersion.getAppId(), appVersion.getVersion());
        return apps.isEmpty() ? null : apps.get(0);
    }

    /**
     * Every deployed version of an app.
     */
    public List<ApplicationInfo> getAppInfoList(String appId, String schemaName, String envGuid) throws SQLException {
        return query(schemaName, COLUMNS + " and application_id = ? order by updated_date", appId);
    }

    private List<ApplicationInfo> query(String schemaName, String query, Object... params) throws SQLException {
        List<ApplicationInfo> apps = DatabaseManagerFactory.getDatabaseManager().executeQueryAndCloseConnection(
                getConnection(), ApplicationInfoDAO::read,
                StringUtils.isBlank(schemaName) ? null : SqlNames.checked(schemaName), query, params);
        return apps != null ? apps : new ArrayList<ApplicationInfo>();
    }

    private static List<ApplicationInfo> read(ResultSet rs) throws SQLException {
        List<ApplicationInfo> apps = new ArrayList<>();
        while (rs.next()) {
            ApplicationInfo appInfo = new ApplicationInfo();
            appInfo.setAppID(rs.getInt("app_id"));
            appInfo.setApplicationId(rs.getString("application_id"));
            appInfo.setVersion(rs.getString("app_version"));
            Blob content = rs.getBlob("app_content");
            appInfo.setAppContent(content == null ? null : new SerialBlob(content));
            appInfo.setContentType(rs.getString("col1"));
            appInfo.setJarModuleName(rs.getString("jar_module"));
            appInfo.setLastReloadedTime(rs.getTimestamp("updated_date"));
            apps.add(appInfo);
        }
        return apps;
    }
}
