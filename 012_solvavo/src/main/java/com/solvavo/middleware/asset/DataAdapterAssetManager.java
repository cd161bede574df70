/*
 * Stores data adapter assets as raw bytes, either in the owning app's metadata or as shared assets
 * in the app cache, and records the app version in the data adapter cache. Unlike the base class,
 * it allows loading even when running multi tenant.
 */
package com.solvavo.middleware.asset;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterCache;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

public class DataAdapterAssetManager extends AbstractAssetManager {


    /**
     * Asset type key given to the constructor and used both for app assets and for shared assets.
     */
    private String assetType = null;

    public DataAdapterAssetManager(String assetType) {
        super();
        this.assetType = assetType;
    }

    @Override
    public void loadAsset(String assetName, AppVersion appIdVersion,
            byte[] assetData, ModifiableAppCache appCache,
            DataAdapterCache dataAdapterCache) {

        ApplicationMetadata appMetadata = appCache.getAppMetadata(appIdVersion);
        // The asset belongs to the app only when its name begins with the app id; any other name
        // becomes a shared asset under the original, unstripped name.
        if (assetName.startsWith(appMetadata.getApplicationVersion().getAppId())) {
            String assetKey = AssetUtil.removeAssetPrefix(assetName, appMetadata.getApplicationVersion().getAppId(), appMetadata.getApplicationVersion().getVersion());
            appMetadata.putAsset(assetType, assetKey, assetData);
        } else {
        	appCache.putSharedAsset(assetType, assetName, assetData);
        }
        // The version is recorded in both branches, so the base class copies it into the app
        // cache's data adapter cache.
        dataAdapterCache.getUpdatedAssets().add(appMetadata.getApplicationVersion());
    }


	@Override
	public void loadAsset(String assetName, byte[] assetData,
			ApplicationMetadata appMetadata) {
	}


	@Override
	public void clearAssetCache() {
	}


	@Override
	public boolean isLoadingSupported() {
		// Returns true whatever the tenancy, overriding the base check.
		return true;
	}
}
