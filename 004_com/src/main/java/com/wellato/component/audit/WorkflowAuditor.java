/*
 * Writes one audit row per workflow task into the admin data source. log reads the integer
 * instance key from the audit node and passes it to createTaskInfo. createTaskInfo pulls the task
 * fields from the same node and turns the epoch-millisecond date strings into timestamps. It then
 * binds fifteen parameters in a fixed order to a single insert. A failure at any step is caught
 * and logged in log rather than passed to the caller, and no row is written.
 */
package com.wellato.component.audit;

import com.wellato.mapper.model.Node;
import com.wellato.middleware.common.Closer;
import com.wellato.middleware.db.manager.DatabaseManager;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state besides the logger, so each call to log opens and closes its own connection.
 */
public class WorkflowAuditor implements Auditor {

    private static final Logger LOGGER = Logger.getLogger(WorkflowAuditor.class);

    @Override
    public void log(Node auditNode) throws MiddlewareException {
        try {
            // INSTANCE_ID_PK is read without a null check. A missing key, or a value such as "12a"
            // that parseInt rejects, throws and lands in the catch below.
            String instanceIdPk = String.valueOf(auditNode.getValue("INSTANCE_ID_PK").getAsNodePrimitive().getValue());
            int instanceId = Integer.parseInt(instanceIdPk);
            LOGGER.D().debugLog(Logger.T, "Inserting the instance history for instance map id {}", instanceId);
            createTaskInfo(auditNode, instanceId);
        } catch (Exception e) {
            // This lookup runs again inside the handler; if task_description is absent, the
            // task name is logged as null.
            String taskName = auditNode.getValue("task_description") != null ? String
                    .valueOf(auditNode.getValue("task_description").getAsNodePrimitive().getValue()) : null;
            LOGGER.E().errorLog(Logger.T, "Exception while auditing task info {}", taskName);
            LOGGER.E().errorLog(Logger.T, "{}", e);
        }
    }

    /**
     * The task id, description, type, status, initiated date and completed date are read without
     * null checks, so any of them missing throws. The optional keys become null, or false for the
     * retry flag.
     */
    private void createTaskInfo(Node auditNode, int instanceMapId) throws MiddlewareException {

        String taskId = String
                .valueOf(auditNode.getValue("task_id").getAsNodePrimitive().getValue());
        String description = String
                .valueOf(auditNode.getValue("task_description").getAsNodePrimitive().getValue());
        String taskType = String
                .valueOf(auditNode.getValue("task_type").getAsNodePrimitive().getValue());
        String taskStatus = String
                .valueOf(auditNode.getValue("current_status").getAsNodePrimitive().getValue());
        String initiatedDate = String
                .valueOf(auditNode.getValue("initiated_date").getAsNodePrimitive().getValue());
        String completedDate = String
                .valueOf(auditNode.getValue("completed_date").getAsNodePrimitive().getValue());
        String createdBy =  auditNode.getValue("created_by") != null ? String
                .valueOf(auditNode.getValue("created_by").getAsNodePrimitive().getValue()) : null;
        String updatedBy = auditNode.getValue("updated_by") != null ? String
                .valueOf(auditNode.getValue("updated_by").getAsNodePrimitive().getValue()) : null;
        String additionalInfo = auditNode.getValue("additional_info") != null ? String
                .valueOf(auditNode.getValue("additional_info").getAsNodePrimitive().getValue()) : null;

        String workflowNodeInfo = getWfNodeContextJson(auditNode);
        String retryType = getRetryType(auditNode);
        boolean markedForRetry = isRetryAllowedForTask(auditNode);

        LOGGER.D().debugLog(Logger.T, "Inserting workflow history for task id {}", taskId);
        // Pre-incrementing binds parameters 1 to 15, so the order of the setObject calls must
        // match the placeholder order in INSERT_TASK_INFO_QUERY.
        int index = 0;
        ResultSet rs = null;
        Connection databaseConnection = getConnection();
        try (PreparedStatement insertPreparedStatement = databaseConnection
                .prepareStatement(WorkflowAuditConstants.INSERT_TASK_INFO_QUERY)) {

            insertPreparedStatement.setObject(++index, instanceMapId);
            insertPreparedStatement.setObject(++index, taskId);
            insertPreparedStatement.setObject(++index, description);
            insertPreparedStatement.setObject(++index, taskType);
            insertPreparedStatement.setObject(++index, taskStatus);
            insertPreparedStatement.setObject(++index, additionalInfo);
            insertPreparedStatement.setObject(++index, workflowNodeInfo);
            insertPreparedStatement.setObject(++index, retryType);
            insertPreparedStatement.setObject(++index, markedForRetry);
            // The initiated date is epoch milliseconds, so "1000" becomes one second after the
            // epoch. A non-numeric value throws NumberFormatException, which is wrapped below.
            insertPreparedStatement.setObject(++index, new Timestamp(Long.parseLong(initiatedDate)));
            // A blank completed date such as "" or "  " binds SQL null instead of a timestamp.
            Timestamp completedTimestamp = StringUtils.isNotBlank(completedDate) ? new Timestamp(Long.valueOf(completedDate)) : null;
            insertPreparedStatement.setObject(++index, completedTimestamp);
            insertPreparedStatement.setObject(++index, createdBy);
            insertPreparedStatement.setObject(++index, updatedBy);
            // Both trailing columns get the current time, each read by its own currentTimeMillis
            // call.
            insertPreparedStatement.setObject(++index, new Timestamp(System.currentTimeMillis()));
            insertPreparedStatement.setObject(++index, new Timestamp(System.currentTimeMillis()));
            insertPreparedStatement.executeUpdate();

        } catch (Exception e) {
            // Every failure here, including a number parse error, becomes a MiddlewareException
            // with TENANT_SQL_ERROR, which log then catches.
            throw new MiddlewareException(Opstatus.TENANT_SQL_ERROR, new Object[] { e });
        } finally {
            Closer.closeQuietly(rs);
            // The statement is closed by try-with-resources, and the connection is closed here on
            // both success and failure.
            Closer.closeQuietly(databaseConnection);
        }
    }

    private boolean isRetryAllowedForTask(Node auditNode) {
        // Boolean.valueOf on the string form yields true only for "true" in any letter case. A
        // value such as "yes" or "1" yields false, and so does an absent key.
        if(auditNode.getValue("is_retry_allowed") != null)
            return Boolean.valueOf(auditNode.getValue("is_retry_allowed").getAsNodePrimitive().getValue().toString());
        return false;
    }

    private String getRetryType(Node auditNode) {
        return auditNode.getValue("retry_type") != null ? String
                .valueOf(auditNode.getValue("retry_type").getAsNodePrimitive().getValue()) : null;
    }

    private String getWfNodeContextJson(Node auditNode) {
        return auditNode.getValue("node_context") != null ? String
                .valueOf(auditNode.getValue("node_context").getAsNodePrimitive().getValue()) : null;
    }

    /***
     * Gets a connection to the admin data source
     *
     * @return the connection
     * @throws MiddlewareException
     *             if an exception occurs
     */
    private Connection getConnection() throws MiddlewareException {
        // Each call returns a new connection from the admin data source, and the caller is
        // responsible for closing it.
        LOGGER.D().debugLog(Logger.T, "getting connection ");
        DatabaseManager dbManager = DatabaseManagerFactory.getDatabaseManager();
        return dbManager.getConnection(dbManager.getAdminDataSource());
    }

}
