/*
 * Answers a health-check notification by copying its process_id detail into the node's health
 * acknowledgement and saving the node info through the injected NodeStatusDAO. It implements
 * NotificationObserver directly, so no completed/failed status row is written. A SQLException is
 * only logged.
 */
package com.solvavo.middleware.timer.observers;

import com.wellato.middleware.dbcommons.dao.NodeStatusDAO;
import com.wellato.middleware.dbcommons.entity.NodeInfo;
import com.wellato.middleware.dbcommons.entity.TimerNotification;
import com.wellato.mobilefabric.temenos.Logger;

import java.sql.SQLException;

public class HealthCheckNotificationProcessor implements NotificationObserver {

	private static final Logger LOGGER = Logger.getLogger(HealthCheckNotificationProcessor.class);

	private final NodeStatusDAO nodeStatusDAO;

	public HealthCheckNotificationProcessor(NodeStatusDAO nodeStatusDAO) {
		this.nodeStatusDAO = nodeStatusDAO;
	}

	@Override
	public void process(TimerNotification timerNotification, NodeInfo nodeInfo) {
		try {
			LOGGER.D().debugLog(Logger.T, "Acknowledging health check notification with process id {}",
					timerNotification.getNotificationDetails());
			// The process id is read as a Long and stored on the caller's NodeInfo before it is
			// persisted.
			nodeInfo.setHealthAcknowledge(timerNotification.getNotificationDetail("process_id", Long.class));
			nodeStatusDAO.updateNodeInfo(nodeInfo);
		} catch (SQLException e) {
			LOGGER.E().errorLog(Logger.T, "Error Occurred while acknowledging health check for notification {}",
					timerNotification.getId(), e);
		}
	}
}
