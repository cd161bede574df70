/*
 * Loads JavaScript assets into the process-wide JavaScriptExecutor instead of into app metadata,
 * decoding the bytes as UTF-8. Clearing the cache removes every loaded script from that executor.
 */
package com.solvavo.middleware.asset;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterCache;
import com.solvavo.middleware.js.JavaScriptExecutor;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class JavaScriptAssetManager extends AbstractAssetManager {
	
	private final static Logger LOGGER = Logger
			.getLogger(JavaScriptAssetManager.class);

	/**
	 * Ignores the app version, app cache and data adapter cache, so no version is marked as
	 * updated for these assets.
	 */
	@Override
	public void loadAsset(String assetName, AppVersion appIdVersion,
			byte[] assetData, ModifiableAppCache appCache,
			DataAdapterCache dataAdapterCache) {
		// JavaScript assets are loaded directly, without caching
		loadAsset(assetName, assetData, null);
	}

	@Override
	public void loadAsset(String assetName, byte[] assetData,
			ApplicationMetadata appMetadata) {
		// Any failure in decoding or loading is logged and swallowed, so the caller never sees it.
		try {
			// JavaScript assets are read as UTF-8
			JavaScriptExecutor.getInstance().loadJavaScriptFile(assetName,
					new String(assetData, StandardCharsets.UTF_8));
		} catch (Exception e) {
			LOGGER.error("Error loading JS files", e);
		}
		
	}

	@Override
	public void clearAssetCache() {
		// Empties the shared executor, not just one app's scripts.
		JavaScriptExecutor.getInstance().clearJavaScriptFiles();
	}

}
