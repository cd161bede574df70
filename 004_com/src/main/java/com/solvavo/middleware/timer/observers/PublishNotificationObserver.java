/*
 * Handles publish timer notifications by loading the tenant's services into its cache, passing the
 * updated date of the previously handled notification, then rebuilding the frontend resource
 * identifiers. After both steps succeed, the notification's updated date becomes the time passed
 * on the next call.
 */
package com.solvavo.middleware.timer.observers;

import com.wellato.middleware.dbcommons.entity.TimerNotification;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.service.TimerCacheUpdateService;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;

import java.sql.Timestamp;

public class PublishNotificationObserver extends AbstractPublishObserver {

	/**
	 * Starts with the constructor's value; if loading or rebuilding throws, it is not advanced, so
	 * the next call passes the same time again.
	 */
	private Timestamp lastNotificationTime;

	private static final Logger LOGGER = Logger.getLogger(PublishNotificationObserver.class);

	public PublishNotificationObserver(WritableTenantEnvManager<AppCache> tenantEnvManager, Timestamp lastNoitificationTime) {
		super(tenantEnvManager);
		this.lastNotificationTime = lastNoitificationTime;
	}

	@Override
	protected void execute(TimerCacheUpdateService timerCacheUpdateService, TimerNotification timerNotification) throws Exception {
		LOGGER.D().debugLog(Logger.T, "Initiating services load into cache for services in process {}",timerNotification.getNotificationDetails());
		timerCacheUpdateService.loadServices(timerNotification,lastNotificationTime);
		// Rebuilt after the services are loaded so the identifiers reflect the newly cached
		// services.
		getAppCacheFromTenantManager(timerNotification).getFrontendResourceIdentifier().getResourceIdentifierBuilder().build();
		this.lastNotificationTime = timerNotification.getUpdatedDate();
	}
}
