/*
 * Reloads one named asset from the database into a tenant's app cache when an asset-update
 * notification arrives. The tenant's TimerCacheUpdateService does the load, writing into the
 * tenant's app cache. Failures are logged and rethrown, and the execute hook is left empty.
 */
package com.solvavo.middleware.timer.observers;

import com.wellato.middleware.dbcommons.entity.TimerNotification;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.service.TimerCacheUpdateService;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;

public class AssetUpdateObserver extends AbstractPublishObserver {

	private static final Logger LOGGER = Logger.getLogger(AssetUpdateObserver.class);

	/**
	 * Notification detail key for the asset name. AssetDeleteObserver reads the same key.
	 */
	public static final String ASSET_NAME = "assetName";

	public AssetUpdateObserver(WritableTenantEnvManager<AppCache> tenantEnvManager) {
		super(tenantEnvManager);
	}

	@Override
	public void processNotificationForTenant(TimerNotification timerNotification) throws Exception {
		try {
			LOGGER.D().debugLog(Logger.T,
					"Processing notification for tenant {} for asset update with notification id.",
					timerNotification.getTenantId(), timerNotification.getId());

			TimerCacheUpdateService timerCacheUpdateService = getTimerCacheUpdateService(timerNotification);
			// The asset name comes from the notification details. The cache cast to
			// ModifiableAppCache is the target the service writes into.
			timerCacheUpdateService.loadAssetFromDatabaseByAssetName(
					timerNotification.getNotificationDetail(ASSET_NAME, String.class),
					(ModifiableAppCache) this.getAppCacheFromTenantManager(timerNotification));

			LOGGER.D().debugLog(Logger.T,
					"Processed notification for tenant {} for asset update with notification id {}.",
					timerNotification.getTenantId(), timerNotification.getId());
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T,
					"Error occurred while loading assets for tenant {}  with notification id {}.",
					timerNotification.getTenantId(), timerNotification.getId(), e);
			// Rethrows after logging, so the failure is not swallowed here.
			throw e;
		}
	}

	@Override
	protected void execute(TimerCacheUpdateService timerCacheUpdateService, TimerNotification timerNotification)
			throws Exception {
		// Not required
	}

}
