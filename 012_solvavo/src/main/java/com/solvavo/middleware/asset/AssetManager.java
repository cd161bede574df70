package com.solvavo.middleware.asset;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterCache;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

/**
 * Stores and maintains a type of assets. {@link AbstractAssetManager} is the
 * default abstract base for asset managers.
 * 
 */
public interface AssetManager {

    /**
     * Saves an asset using the application cache.
     * 
     * @param assetName
     * @param appIdVersion
     * @param assetData
     * @param appCache
     * @param dataAdapterCache
     */
	void loadAsset(String assetName, AppVersion appIdVersion, byte[] assetData,
			ModifiableAppCache appCache, DataAdapterCache dataAdapterCache);

	/**
	 * Loads an asset into the given ApplicationMetadata.
	 * 
	 * @param assetName
	 * @param assetData
	 * @param appMetadata
	 */
	void loadAsset(String assetName, byte[] assetData,
			ApplicationMetadata appMetadata);

	/**
	 * Clears asset cache for this asset type
	 */
	void clearAssetCache();

	/**
	 * Reports whether this manager may load assets now; callers should check it before calling
	 * loadAsset.
	 */
	boolean isLoadingSupported();

    void loadAsset(String assetName, AppVersion appIdVersion, byte[] assetData, ModifiableAppCache appCache);

    void clearAssetCache(ModifiableAppCache appCache, AppVersion appVersion);

    void clearAssetWithName(ModifiableAppCache appCache, AppVersion appVersion, String assetType, String assetName);

}
