/*
 * Removes the services named in an unpublish notification from the cache by passing the
 * notification and its tenant id to TimerCacheUpdateService.deleteServices. Unlike
 * PublishNotificationObserver, it keeps no state between notifications.
 */
package com.solvavo.middleware.timer.observers;

import com.wellato.middleware.dbcommons.entity.TimerNotification;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.service.TimerCacheUpdateService;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;

public class UnpublishNotificationObserver extends AbstractPublishObserver {

	private static final Logger LOGGER = Logger.getLogger(UnpublishNotificationObserver.class);

	public UnpublishNotificationObserver(WritableTenantEnvManager<AppCache> tenantEnvManager) {
		super(tenantEnvManager);
	}

	@Override
	protected void execute(TimerCacheUpdateService timerCacheUpdateService, TimerNotification timerNotification) throws Exception {
		LOGGER.D().debugLog(Logger.T, "Initiating services delete from cache for services in process {}",timerNotification.getNotificationDetails());
		timerCacheUpdateService.deleteServices(timerNotification, timerNotification.getTenantId());
	}
}
