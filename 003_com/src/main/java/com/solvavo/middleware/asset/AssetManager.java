/*
 * Contract for loading raw asset bytes into an application's cache, clearing assets per app
 * version or by name, and reporting whether loading is allowed.
 */
package com.solvavo.middleware.asset;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.ModifiableAppCache;

public interface AssetManager {

    void loadAsset(String assetName, AppVersion appIdVersion, byte[] assetData, ModifiableAppCache appCache);

    void clearAssetCache(ModifiableAppCache appCache, AppVersion appVersion);

    boolean isLoadingSupported();
    
    void clearAssetWithName(ModifiableAppCache appCache, AppVersion appVersion, String assetType, String assetName);
}
