/*
 * Removes a deleted asset from a tenant's in-memory app cache when an asset-delete notification
 * arrives. The asset name, asset type, app id and version are read from the notification details.
 * The app cache and version then go to the AssetManager chosen by asset name. Any failure is
 * logged with tenant and notification id and then rethrown to the caller. All the work happens in
 * processNotificationForTenant, so the execute hook does nothing.
 */
package com.solvavo.middleware.timer.observers;

import com.wellato.middleware.dbcommons.entity.TimerNotification;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.asset.AssetManager;
import com.solvavo.middleware.asset.AssetType;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.service.TimerCacheUpdateService;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;

public class AssetDeleteObserver extends AbstractPublishObserver {

	private static final Logger LOGGER = Logger.getLogger(AssetDeleteObserver.class);

	/**
	 * Keys into the notification details. The asset name key is shared with AssetUpdateObserver,
	 * so update and delete payloads name the asset under the same key.
	 */
	public static final String APP_ID = "appId";
	public static final String APP_VERSION = "version";
	public static final String ASSET_TYPE = "assetType";

	public AssetDeleteObserver(WritableTenantEnvManager<AppCache> tenantEnvManager) {
		super(tenantEnvManager);
	}

	@Override
	public void processNotificationForTenant(TimerNotification timerNotification) throws Exception {
		try {
			LOGGER.D().debugLog(Logger.T,
					"Processing notification for tenant {} for asset delete with notification id {}.",
					timerNotification.getTenantId(), timerNotification.getId());

			// The cache must be a ModifiableAppCache. If it is not, the ClassCastException is
			// caught below, logged and rethrown.
			ModifiableAppCache appCache = (ModifiableAppCache) getAppCacheFromTenantManager(timerNotification);
			String assetName = timerNotification.getNotificationDetail(AssetUpdateObserver.ASSET_NAME, String.class);
			String assetType = timerNotification.getNotificationDetail(ASSET_TYPE, String.class);
			String appId = timerNotification.getNotificationDetail(APP_ID, String.class);
			String version = timerNotification.getNotificationDetail(APP_VERSION, String.class);

			AppVersion appVersion = new AppVersion(appId, version);

			// The manager is picked by asset name, not by the assetType detail; assetType is only
			// passed on to clearAssetWithName.
			AssetManager assetManager = AssetType.getAssetManager(assetName);
			assetManager.clearAssetWithName(appCache, appVersion, assetType, assetName);

			LOGGER.D().debugLog(Logger.T,
					"Processed notification for tenant {} for asset delete with notification id {}.",
					timerNotification.getTenantId(), timerNotification.getId());
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T,
					"Error occurred while clearing assets for tenant {} with notification id {}.",
					timerNotification.getTenantId(), timerNotification.getId(), e);
			// Rethrows the original exception after logging, so the caller still sees the failure.
			throw e;
		}

	}

	@Override
	protected void execute(TimerCacheUpdateService timerCacheUpdateService, TimerNotification timerNotification)
			throws Exception {
		// Not required
	}

}
