/*
 * Reads and writes the cluster's node rows and appends one outcome row each time a node processes
 * a notification. All SQL goes through BaseDAO's executeQuery and executeUpdate with positional
 * parameters, so each Object array must list values in the same order as the placeholders in its
 * statement. getNodeInfo maps the result through toNodeInfo. addNodeInfo inserts a node,
 * updateNodeInfo rewrites all three of its columns, and updateNodeStatus changes only the status.
 */
package com.wellato.middleware.dbcommons.dao;

import com.wellato.middleware.dbcommons.entity.NodeInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The nodes of the cluster (server_node_status) and what each did with the notifications
 * (server_notification_status).
 */
public class NodeStatusDAO extends BaseDAO {

    /**
     * The columns selected here are exactly the ones toNodeInfo reads by name.
     */
    private static final String SELECT_NODE = "select node_id, node_status, publish_timer_disabled, health_acknowledge"
            + " from server_node_status where node_id = ?";
    private static final String INSERT_NODE = "insert into server_node_status"
            + " (node_id, node_status, publish_timer_disabled, health_acknowledge) values (?, ?, ?, ?)";
    /**
     * node_id is the last placeholder, which is why updateNodeInfo puts getNodeId() at the end of
     * its array.
     */
    private static final String UPDATE_NODE = "update server_node_status set node_status = ?,"
            + " publish_timer_disabled = ?, health_acknowledge = ? where node_id = ?";
    /**
     * Changes node_status only, and leaves the timer flag and the health acknowledgement as they
     * were.
     */
    private static final String UPDATE_STATUS = "update server_node_status set node_status = ? where node_id = ?";
    /**
     * An insert, so each call adds a new row and never changes an earlier outcome for the same
     * node and notification.
     */
    private static final String INSERT_PROCESS_STATUS = "insert into server_notification_status"
            + " (node_id, notification_id, action, status, error_message) values (?, ?, ?, ?, ?)";

    /**
     * @return the node, or null when it is not registered
     */
    public NodeInfo getNodeInfo(String nodeId) throws SQLException {
        // toNodeInfo reads at most the first row and returns null when there is none.
        return executeQuery(NodeStatusDAO::toNodeInfo, SELECT_NODE, nodeId);
    }

    public void addNodeInfo(NodeInfo nodeInfo) throws SQLException {
        executeUpdate(INSERT_NODE, new Object[] {nodeInfo.getNodeId(), nodeInfo.getNodeStatus(),
            nodeInfo.isPublishTimerDisabled(), nodeInfo.getHealthAcknowledge()});
    }

    public void updateNodeInfo(NodeInfo nodeInfo) throws SQLException {
        executeUpdate(UPDATE_NODE, new Object[] {nodeInfo.getNodeStatus(), nodeInfo.isPublishTimerDisabled(),
            nodeInfo.getHealthAcknowledge(), nodeInfo.getNodeId()});
    }

    /**
     * @param nodeId the node id (its string form is used)
     */
    public void updateNodeStatus(Object nodeId, String nodeStatus) throws SQLException {
        // A non-string id is bound by its string form, so a Long 42 becomes "42". A null id binds
        // SQL NULL, and "node_id = NULL" matches no row.
        executeUpdate(UPDATE_STATUS, new Object[] {nodeStatus, nodeId == null ? null : nodeId.toString()});
    }

    /**
     * Records that the node processed a notification ("success" or "failed", with the error).
     */
    public void updateNotificationProcessStatus(NodeInfo nodeInfo, long notificationId, String action, String status,
            String errorMessage) throws SQLException {
        executeUpdate(INSERT_PROCESS_STATUS,
                new Object[] {nodeInfo.getNodeId(), notificationId, action, status, errorMessage});
    }

    private static NodeInfo toNodeInfo(ResultSet rs) throws SQLException {
        if (!rs.next()) {
            return null;
        }
        NodeInfo nodeInfo = new NodeInfo();
        nodeInfo.setNodeId(rs.getString("node_id"));
        nodeInfo.setNodeStatus(rs.getString("node_status"));
        // getBoolean yields false for SQL NULL, so a missing flag reads as "timer enabled".
        nodeInfo.setPublishTimerDisabled(rs.getBoolean("publish_timer_disabled"));
        // getLong returns 0 for SQL NULL, so wasNull is what tells "no acknowledgement" (null)
        // apart from a real process id of 0.
        long acknowledge = rs.getLong("health_acknowledge");
        nodeInfo.setHealthAcknowledge(rs.wasNull() ? null : acknowledge);
        return nodeInfo;
    }
}
