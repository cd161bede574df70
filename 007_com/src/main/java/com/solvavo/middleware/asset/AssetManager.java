package com.solvavo.middleware.asset;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

/**
 * This interface will be implemented by all classes, which loads 
 * asset specific to different services running as part of a Kony application.  
 * 
 */
public interface AssetManager {

	/**
	 * Loads the asset (file)
	 * 
	 * @param assetName The name of the asset
	 * @param appIdVersion The id and version of the app 
	 * @param assetData The contents of the asset file.
	 */
	void loadAsset(String assetName, AppVersion appIdVersion, byte[] assetData);

	/**
	 * Loads the Asset (file)
	 * 
	 * @param assetName The name of the asset
	 * @param assetData The contents of the asset file.
	 * @param appMetadata The metadata of the app which this asset file belongs to.
	 */
	void loadAsset(String assetName, byte[] assetData, ApplicationMetadata appMetadata);

	/**
	 * Clears all the cache
	 */
	void clearAssetCache();
}
