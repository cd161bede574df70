/*
 * Stores Scrapper asset bytes as a UTF-8 string in the application's metadata, keyed by the asset
 * name without its app id and version prefix. The AppVersion overload resolves the metadata
 * through ApplicationHelper and delegates, and any exception is logged and swallowed.
 */
package com.solvavo.middleware.asset;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.impl.ApplicationHelper;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * This class manages the loading and utilization of asset files needed by the
 * Scrapper service of Kony App as part of a Kony application.
 */
public class ScrapperAssetManager implements AssetManager {

	private static final Logger LOGGER = Logger.getLogger(ScrapperAssetManager.class);

	@Override
	public void loadAsset(String assetName, AppVersion appIdVersion, byte[] assetData) {
		ApplicationMetadata appMetadata = ApplicationHelper.getAppMetadata(appIdVersion);
		loadAsset(assetName, assetData, appMetadata);
	}

	@Override
	public void loadAsset(String assetName, byte[] assetData, ApplicationMetadata appMetadata) {
		try {
			String assetNameKey = AssetUtil.removeAssetPrefix(assetName, appMetadata.getApplicationVersion().getAppId(), appMetadata.getApplicationVersion().getVersion()) ;
			// The bucket is the enum constant name SCRAPPER, not its type string DSL, so lookups
			// must use that name.
			appMetadata.putAsset(AssetManagerFactory.AssetType.SCRAPPER.name(), assetNameKey, new String(assetData, StandardCharsets.UTF_8) );
		} catch (Exception e) {
			LOGGER.error("Error loading JS files", e);
		}
	}

	@Override
	public void clearAssetCache() {
	}

}
