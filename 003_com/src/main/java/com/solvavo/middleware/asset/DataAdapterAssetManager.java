/*
 * Loads data-adapter asset bytes into one app's metadata or into the cache-wide shared assets, and
 * in both cases marks the app version as updated in the data-adapter cache.
 */
package com.solvavo.middleware.asset;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

class DataAdapterAssetManager extends AbstractAssetManager {

    private final String assetType;

    DataAdapterAssetManager(String assetType) {
        this.assetType = assetType;
    }

    @Override
    protected void loadAssetCore(String assetName, AppVersion appIdVersion, byte[] assetData, ModifiableAppCache appCache) {
        ApplicationMetadata appMetadata = (ApplicationMetadata) appCache.getAppMetadata(appIdVersion);
        // The app-specific test checks only the app ID, but stripping needs the full
        // app-and-version prefix. For app demo at 1.0, demo_1_0_a.json is stored as a.json, while
        // demo_2_0_a.json keeps its full name.
        if (assetName.startsWith(appMetadata.getApplicationVersion().getAppId())) {
            appMetadata.putAsset(assetType,
                    AssetUtil.removeAssetPrefix(assetName,
                            appMetadata.getApplicationVersion().getAppId(),
                            appMetadata.getApplicationVersion().getVersion()),
                    assetData);
        } else {
            appCache.putSharedAsset(assetType, assetName, assetData);
        }
        appCache.getDataAdapterCache().getUpdatedAssets().add(appMetadata.getApplicationVersion());
    }

    @Override
    public boolean isMultiTenantSupported() {
        return true;
    }

}
