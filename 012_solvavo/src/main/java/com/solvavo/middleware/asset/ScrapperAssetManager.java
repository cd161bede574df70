/*
 * Stores scrapper assets as UTF-8 text in an application's metadata, under the SCRAPPER asset type
 * and a key taken from the asset name.
 */
package com.solvavo.middleware.asset;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterCache;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class ScrapperAssetManager extends AbstractAssetManager {

    private static final Logger LOGGER = Logger
            .getLogger(ScrapperAssetManager.class);

    @Override
    public void loadAsset(String assetName, AppVersion appIdVersion,
            byte[] assetData, ModifiableAppCache appCache,
            DataAdapterCache dataAdapterCache) {
        // Looks up the metadata for the given app id and version, then passes it to the overload
        // below; the data adapter cache is not used.
        ApplicationMetadata appMetadata = appCache.getAppMetadata(appIdVersion);
        loadAsset(assetName, assetData, appMetadata);
    }

    @Override
    public void loadAsset(String assetName, byte[] assetData,
            ApplicationMetadata appMetadata) {
        try {
            // The key is what AssetUtil.removeAssetPrefix returns for this name, given the
            // metadata's own app id and version.
            String assetNameKey = AssetUtil.removeAssetPrefix(assetName,
                    appMetadata.getApplicationVersion().getAppId(),
                    appMetadata.getApplicationVersion().getVersion());
            appMetadata.putAsset(AssetManagerFactory.AssetType.SCRAPPER.getType(), assetNameKey,
                    new String(assetData, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any exception, including one from a null metadata or version, is logged and not
            // rethrown, so callers get no sign that the asset was not stored.
            LOGGER.error("Error loading JS files", e);
        }
    }

    @Override
    public void clearAssetCache() {
    }

}
