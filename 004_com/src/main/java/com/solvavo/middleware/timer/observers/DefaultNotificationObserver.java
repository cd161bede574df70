/*
 * Wraps a notification handler so that every outcome is written back per node. process runs
 * processNotification, and any exception is caught and turned into a "failed" status carrying the
 * exception message. The status is then stored through NodeStatusDAO for the given node.
 */
package com.solvavo.middleware.timer.observers;

import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.middleware.dbcommons.dao.NodeStatusDAO;
import com.wellato.middleware.dbcommons.entity.NodeInfo;
import com.wellato.middleware.dbcommons.entity.TimerNotification;
import com.wellato.mobilefabric.temenos.Logger;

import java.sql.SQLException;

public interface DefaultNotificationObserver extends NotificationObserver {

	void processNotification(TimerNotification timerNotification) throws Exception;

	@Override
	default void process(TimerNotification timerNotification, NodeInfo nodeInfo) {

		// Starts as "completed" and changes only in the catch block. errorMessage stays null on
		// success, and can also be null on failure if the exception has no message.
		String status = "completed";
		String errorMessage = null;

		try {
			// Interface fields are implicitly public, so the logger comes from the package-private
			// LogHolder.
			LogHolder.LOGGER.D().debugLog(Logger.T, "Started processing notification {} with action {} for tenant {}",
					timerNotification.getId(), timerNotification.getAction(), timerNotification.getTenantId());
			processNotification(timerNotification);
			LogHolder.LOGGER.D().debugLog(Logger.T, "Finished processing notification {} with action {} for tenant {}",
					timerNotification.getId(), timerNotification.getAction(), timerNotification.getTenantId());
		} catch (Exception e) {
			LogHolder.LOGGER.E().errorLog(Logger.T,
					"Failed processing notification {} with action {} for tenant {}",
					timerNotification.getId(), timerNotification.getAction(), timerNotification.getTenantId(), e);
			status = "failed";
			errorMessage = e.getMessage();
		}

		// Runs whether or not processing failed, so each notification gets a status row for this
		// node. A SQLException here is only logged, and the processing outcome is then not
		// recorded.
		try {
			DAOFactory.getDAO(NodeStatusDAO.class).updateNotificationProcessStatus(nodeInfo, timerNotification.getId(),
					timerNotification.getAction(), status, errorMessage);
		} catch (SQLException e) {
			LogHolder.LOGGER.E().errorLog(Logger.T,
					"Error occurred while updating status {} of the notification {} with Action {} to DB",
					status, timerNotification.getId(), timerNotification.getAction(), e);
		}

	}

}
