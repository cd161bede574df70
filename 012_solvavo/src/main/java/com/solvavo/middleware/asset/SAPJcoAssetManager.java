/*
 * Parses SAP JCo assets as Java properties and stores the resulting Properties object in the
 * application's metadata under the SAPJCO asset type. The key is the asset name with its app id
 * and version prefix removed. The cache-based overload only looks up the metadata for the version
 * and delegates, leaving the data adapter cache untouched.
 */
package com.solvavo.middleware.asset;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.PropertiesHelper;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterCache;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SAPJcoAssetManager extends AbstractAssetManager {

    private static final Logger LOGGER = Logger
            .getLogger(SAPJcoAssetManager.class);

    @Override
    public void loadAsset(String assetName, AppVersion appIdVersion,
            byte[] assetData, ModifiableAppCache appCache,
            DataAdapterCache dataAdapterCache) {
        // If the lookup yields null, the dereference in the other overload happens inside its try
        // block, so the failure is logged rather than thrown.
        ApplicationMetadata appMetadata = appCache.getAppMetadata(appIdVersion);
        loadAsset(assetName, assetData, appMetadata);
    }

    @Override
    public void loadAsset(String assetName, byte[] assetData,
            ApplicationMetadata appMetadata) {
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(assetData);
            // The key is derived before the stream is parsed, so a failure here stores nothing.
            String assetNameKey = AssetUtil.removeAssetPrefix(assetName,
                    appMetadata.getApplicationVersion().getAppId(),
                    appMetadata.getApplicationVersion().getVersion());
            Properties properties = PropertiesHelper
                    .loadQuietlyAndCloseStream(is);
            // The stored value is the parsed Properties object, not the raw bytes.
            appMetadata.putAsset(AssetManagerFactory.AssetType.SAPJCO.name(), assetNameKey,
                    properties);
        } catch (Exception e) {
            LOGGER.error("Error loading SAP asset files", e);
        } finally {
            // Closing in finally also covers the paths where an exception is thrown before the
            // helper closes the stream.
            Closer.closeAllQuietly(new Closeable[]{is});
        }
    }

    /**
     * Nothing is cached here; these assets live in the app metadata.
     */
    @Override
    public void clearAssetCache() {
    }

}
