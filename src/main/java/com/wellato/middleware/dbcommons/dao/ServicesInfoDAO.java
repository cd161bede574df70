package com.wellato.middleware.dbcommons.dao;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.MWConsumer;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.function.Consumer;

/**
 * The services (apps of app_info) touched by a publish process (column process_id).
 */
public class ServicesInfoDAO extends BaseDAO {

    private static final String DEPLOYED = "select ai.app_content, ai.col1, ai.app_version, ai.application_id,"
            + " ai.updated_date, ac.configuration, ai.jar_module, ai.app_id from app_info ai"
            + " left join server_app_config ac on ac.app_id = ai.app_id"
            + " where ai.app_status in ('deployed','app_loading_inprogress')";
    private static final String DELETED = "select application_id, app_version from app_info"
            + " where process_id = ? and app_status not in ('deployed','app_loading_inprogress')";

    /**
     * Hands the deployed services of the process (all deployed services for a null process), oldest
     * first, to the loader, one row at a time (the loader reads the current row).
     *
     * @return what the loader returns for the last row (the newest update time it loaded); null without rows
     */
    public Timestamp getServicesWithProcessId(Long processId, MWConsumer<java.sql.ResultSet, Timestamp> loader)
            throws SQLException {
        String query = DEPLOYED + (processId != null ? " and ai.process_id = ?" : "") + " order by ai.updated_date";
        Object[] params = processId != null ? new Object[] {processId} : new Object[0];
        return executeQuery(rs -> {
            try {
                Timestamp latest = null;
                while (rs.next()) {
                    latest = loader.accept(rs);
                }
                return latest;
            } catch (SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new SQLException("Loading the services of process " + processId + " failed", e);
            }
        }, query, params);
    }

    /**
     * Hands each service the process took down to the consumer. Nothing happens for a null
     * process.
     */
    public void getDeletedServiceFromProcessId(Long processId, Consumer<AppVersion> consumer) throws SQLException {
        if (processId == null) {
            return;
        }
        executeQuery(rs -> {
            while (rs.next()) {
                consumer.accept(new AppVersion(rs.getString("application_id"), rs.getString("app_version")));
            }
            return null;
        }, DELETED, processId);
    }
}
