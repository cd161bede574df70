/*
 * Parses SAP JCo asset bytes into a Properties set and stores it in the application's metadata,
 * keyed by the asset name with its app id and version prefix removed. The AppVersion overload
 * first resolves the metadata through ApplicationHelper and then delegates, so both paths store
 * assets the same way, and failures are logged rather than thrown.
 */
package com.solvavo.middleware.asset;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.PropertiesHelper;
import com.solvavo.middleware.registry.impl.ApplicationHelper;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class manages the loading and utilization of asset files needed by the
 * SAP JCO service of Kony App as part of a Kony application.
 */
public class SAPJcoAssetManager implements AssetManager {
	private static final Logger LOGGER = Logger.getLogger(SAPJcoAssetManager.class);

	@Override
	public void loadAsset(String assetName, AppVersion appIdVersion, byte[] assetData) {
		ApplicationMetadata appMetadata = ApplicationHelper.getAppMetadata(appIdVersion);
		loadAsset(assetName, assetData, appMetadata);
	}

	@Override
	public void loadAsset(String assetName, byte[]assetData, ApplicationMetadata appMetadata) {
		InputStream inputStream = null;
		Properties properties = null;
		try {
			inputStream = new ByteArrayInputStream(assetData);
			// The key is computed before parsing, so a null appMetadata throws here, is caught
			// below, and nothing is stored.
			String assetNameKey = AssetUtil.removeAssetPrefix(assetName, appMetadata.getApplicationVersion().getAppId(), appMetadata.getApplicationVersion().getVersion()) ;
			properties = PropertiesHelper.loadQuietlyAndCloseStream(inputStream);
			appMetadata.putAsset(AssetManagerFactory.AssetType.SAPJCO.name(), assetNameKey, properties);
		} catch (Exception e) {
			LOGGER.error("Error loading SAP asset files", e);
		} finally {
			Closer.closeAllQuietly(new Closeable[] { inputStream });
		}
	}

	/**
	 * Nothing is held here to clear, because the parsed assets live in each application's
	 * metadata.
	 */
	@Override
	public void clearAssetCache() {
	}
}
