package com.solvavo.middleware.asset;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.KonyAppCache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * This class manages the loading and utilization of asset files needed by the
 * data adapter service of Kony App as part of a Kony application.
 */
public class DataAdapterAssetManager implements AssetManager {
	private String assetType = null;

	/**
	 * The constructor for the data adapter asset manager
	 */
	public DataAdapterAssetManager(String assetType) {
		this.assetType = assetType;
	}

	@Override
	public void loadAsset(String assetName, AppVersion appIdVersion,
			byte[] assetData) {
		// Resolves metadata from the shared app cache; the overload below dereferences it, so an
		// unknown app version fails there.
		loadAsset(assetName, assetData, KonyAppCache.getInstance().getAppMetadata(appIdVersion));
	}

	@Override
	public void loadAsset(String assetName, byte[] assetData, ApplicationMetadata appMetadata) {
		InputStream inputStream = new ByteArrayInputStream(assetData);
		// The key stored is the asset name with the app id and version prefix stripped.
		String assetKey = AssetUtil.removeAssetPrefix(assetName, appMetadata.getApplicationVersion().getAppId(), appMetadata.getApplicationVersion().getVersion()) ;
		// Stored under the type string given to the constructor, not an enum name, so callers must
		// pass a consistent case.
		appMetadata.putAsset(assetType, assetKey, inputStream);
		// Marks this app version as having changed data adapter assets; adding the same version
		// again relies on the collection's handling of duplicates.
		KonyAppCache.getInstance().getDataAdapterCache().getUpdatedAssets().add(appMetadata.getApplicationVersion());
	}

	@Override
	public void clearAssetCache() {
	}

}
