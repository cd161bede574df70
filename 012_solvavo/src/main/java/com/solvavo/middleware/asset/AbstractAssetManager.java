package com.solvavo.middleware.asset;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterCache;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import java.util.Map;
import com.solvavo.middleware.utilities.TenantUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for asset managers that ties loading to tenancy: subclasses that do not override
 * isLoadingSupported can only load assets outside multi tenant mode.
 */
public abstract class AbstractAssetManager implements AssetManager {

    private static final Logger LOGGER = LogManager.getLogger(AbstractAssetManager.class);
    
    @Override
	public boolean isLoadingSupported() {
		// Loading is supported only when not running multi tenant
		return !TenantUtilities.isMultiTenant();
	}

    /**
     * Loads into the app cache and hands the versions marked as updated over to the app cache's own
     * data adapter cache. Failures are logged rather than thrown, so one bad asset does not stop
     * the others from loading.
     */
    @Override
    public void loadAsset(String assetName, AppVersion appIdVersion, byte[] assetData, ModifiableAppCache appCache) {
        try {
            DataAdapterCache dataAdapterCache = new DataAdapterCache();
            loadAsset(assetName, appIdVersion, assetData, appCache, dataAdapterCache);
            appCache.getDataAdapterCache().getUpdatedAssets().addAll(dataAdapterCache.getUpdatedAssets());
        } catch (Exception ex) {
            LOGGER.error("Failed to load asset: {}", assetName, ex);
        }
    }

    /**
     * Clears this type's own cache; assets kept in the app metadata go with the app.
     */
    @Override
    public void clearAssetCache(ModifiableAppCache appCache, AppVersion appVersion) {
        clearAssetCache();
    }

    @Override
    public void clearAssetWithName(ModifiableAppCache appCache, AppVersion appVersion, String assetType, String assetKey) {
        ApplicationMetadata appMetadata = (ApplicationMetadata) appCache.getAppMetadata(appVersion);
        // Nothing happens when the app has no metadata or no map for this asset type; removing an
        // absent key is also a no-op.
        if (appMetadata != null && (null != appMetadata.getAssetMap().get(assetType))) {
            ((Map) appMetadata.getAssetMap().get(assetType)).remove(assetKey);
        }
    }
}
