package com.solvavo.middleware.asset;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.js.JavaScriptExecutor;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * This class manages the loading and utilization of asset files needed by the
 * JavaScript service of Kony App as part of a Kony application.
 */
public class JavaScriptAssetManager implements AssetManager {

	private static final Logger LOGGER = Logger.getLogger(JavaScriptAssetManager.class);

	@Override
	public void loadAsset(String assetName, AppVersion appIdVersion, byte[] assetData) {
		// The app version is ignored because scripts are loaded into the single shared executor,
		// which matches JAVASCRIPT being the only shared type.
		loadAsset(assetName, assetData, null);
	}

	@Override
	public void loadAsset(String assetName, byte[] assetData, ApplicationMetadata appMetadata) {
		try {
			JavaScriptExecutor.getInstance().loadJavaScriptFile(assetName, new String(assetData, StandardCharsets.UTF_8));
		} catch (Exception e) {
			LOGGER.error("Error loading JS files", e);
		}
	}

	@Override
	public void clearAssetCache() {
		// Drops every loaded script in the executor, not just those of one app.
		JavaScriptExecutor.getInstance().clearJavaScriptFiles();
	}

}
