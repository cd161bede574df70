/*
 * Records this server node in the node-status table at startup and marks it shut down on destroy.
 * Registration happens only in the services WAR: a missing row is inserted as ACTIVE with the
 * publish timer enabled, and an existing row is set back to ACTIVE. On success the instance id is
 * stored in configuration under the NODE_ID property, which destroy and the notification engine
 * later read to find this node's row.
 */
package com.solvavo.middleware.timer;

import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.middleware.dbcommons.dao.NodeStatusDAO;
import com.wellato.middleware.dbcommons.entity.NodeInfo;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.common.TimerProperties;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.sql.SQLException;

import static com.wellato.mobilefabric.temenos.Logger.T;

public final class MiddlewareNodeInitializer {

    private static final Logger LOGGER = Logger.getLogger(MiddlewareNodeInitializer.class);

    public static void initialize(String instanceId){
        if (ServerProperties.isServicesWar()) {
            try {
                NodeStatusDAO nodeStatusDAO = DAOFactory.getDAO(NodeStatusDAO.class);
                LOGGER.D().debugLog(T, "NodeId for this node is {}", instanceId);
                NodeInfo nodeInfo = nodeStatusDAO.getNodeInfo(instanceId);
                // No row yet for this id, so a new one is built and inserted.
                if (nodeInfo == null) {
                    nodeInfo = new NodeInfo();
                    nodeInfo.setNodeId(instanceId);
                    nodeInfo.setPublishTimerDisabled(false);
                    nodeInfo.setNodeStatus(NodeStatusEnum.ACTIVE.name());
                    LOGGER.D().debugLog(T, "Node registration: Registering as new node");
                    DAOFactory.getDAO(NodeStatusDAO.class).addNodeInfo(nodeInfo);
                } else {
                    // Only the status is changed; the other fields read from the existing row,
                    // such as the publish-timer flag, are written back as they were.
                    nodeInfo.setNodeStatus(NodeStatusEnum.ACTIVE.name());
                    LOGGER.D().debugLog(T, "Node registration: Already registered, updating the status to ACTIVE");
                    DAOFactory.getDAO(NodeStatusDAO.class).updateNodeInfo(nodeInfo);
                }
                // Runs only after the database write succeeds; on SQLException NODE_ID is not set
                // here.
                ConfigUtility.addPropertyInMapConfiguration(TimerProperties.NODE_ID.getName(), instanceId);
            } catch (SQLException e) {
                // The log uses the environment's instance id rather than the instanceId argument.
                LOGGER.E().errorLog(T, "Node registration failed for instance {}", EnvironmentFactory.getEnvironment().getInstanceId(), e);
            }

        }
    }

    public static void destroy() {
        try {
            LOGGER.D().debugLog(T, "Change node status to shutdown");
            // Runs without the services WAR check and relies on NODE_ID already being present in
            // configuration.
            DAOFactory.getDAO(NodeStatusDAO.class).updateNodeStatus(TimerProperties.NODE_ID.getFromConfig(), NodeStatusEnum.SHUTDOWN.name());
        } catch (SQLException e) {
            LOGGER.E().errorLog(T, "NodeInfo delete failed", e);
        }
    }

    private MiddlewareNodeInitializer(){}
}
