/*
 * Registers this node in the node status table when running as the services WAR. It inserts a new
 * ACTIVE NodeInfo if none exists for the instance id, or otherwise updates the existing one to
 * ACTIVE, then stores the id as NODE_ID in the server configuration. destroy reads NODE_ID back
 * and marks the node SHUTDOWN, so it depends on initialize having stored the id. SQL failures in
 * both are logged and not rethrown.
 */
package com.solvavo.middleware.timer;

import com.wellato.middleware.dbcommons.DAOFactory;
import com.wellato.middleware.dbcommons.dao.NodeStatusDAO;
import com.wellato.middleware.dbcommons.entity.NodeInfo;
import com.solvavo.middleware.common.TimerProperties;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class MiddlewareNodeInitializer {

    private static final Logger LOGGER = LogManager.getLogger(MiddlewareNodeInitializer.class);

    public static void initialize(String instanceId) {
        // Other deployments skip registration entirely, and NODE_ID is not set here.
        if (MiddlewareUtils.isServicesWar()) {
            try {
                NodeStatusDAO nodeStatusDAO = DAOFactory.getDAO(NodeStatusDAO.class);

                LOGGER.debug("NodeId for this node is {}", instanceId);
                NodeInfo nodeInfo = nodeStatusDAO.getNodeInfo(instanceId);

                // Null means there is no stored row for this instance id yet.
                if (nodeInfo == null) {
                    nodeInfo = new NodeInfo();
                    nodeInfo.setNodeId(instanceId);
                    // A new node starts with its publish timer enabled; an existing row keeps its
                    // stored flag because only the status is changed below.
                    nodeInfo.setPublishTimerDisabled(false);
                    nodeInfo.setNodeStatus(NodeStatusEnum.ACTIVE.name());
                    LOGGER.debug("Node registration: Registering as new node");
                    DAOFactory.getDAO(NodeStatusDAO.class).addNodeInfo(nodeInfo);
                } else {
                    nodeInfo.setNodeStatus(NodeStatusEnum.ACTIVE.name());
                    LOGGER.debug("Node registration: Already registered, updating the status to ACTIVE");
                    DAOFactory.getDAO(NodeStatusDAO.class).updateNodeInfo(nodeInfo);
                }
                // update the nodeID of current node in Server configuration.
                ConfigUtility.addPropertyInMapConfiguration(TimerProperties.NODE_ID.getName(), instanceId);
            } catch (SQLException e) {
                // Logs the instance id from the environment, not the argument.
                LOGGER.error("Node registration failed for instance {}",
                        EnvironmentFactory.getEnvironment().getInstanceId(), e);
            }
        }
    }

    public static void destroy() {
        try {
            LOGGER.debug("Change node status to shutdown");
            // Runs whether or not this is the services WAR, using the NODE_ID that initialize put
            // into the configuration.
            DAOFactory.getDAO(NodeStatusDAO.class)
                    .updateNodeStatus((String) TimerProperties.NODE_ID.getFromConfig(), NodeStatusEnum.SHUTDOWN.name());
        } catch (SQLException e) {
            LOGGER.error("NodeInfo delete failed", e);
        }
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private MiddlewareNodeInitializer() {
    }
}
