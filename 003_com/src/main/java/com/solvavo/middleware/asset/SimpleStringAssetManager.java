/*
 * Stores each asset as a UTF-8 string in the app's metadata under a fixed type name. A constructor
 * flag controls loading in multi-tenant mode: AssetType creates this manager for STUB with the
 * flag on and for RULES with it off.
 */
package com.solvavo.middleware.asset;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterCache;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import java.nio.charset.StandardCharsets;

class SimpleStringAssetManager extends AbstractAssetManager {

    private final String assetType;

    private final boolean isMultiTenantSupported;

    SimpleStringAssetManager(String assetType, boolean isMultiTenantSupported) {
        this.assetType = assetType;
        this.isMultiTenantSupported = isMultiTenantSupported;
    }

    /**
     * Looks up the app's metadata by version and hands off to the three-argument loadAsset; the
     * data-adapter cache argument is not used.
     */
    @Override
    public void loadAsset(String assetName, AppVersion appIdVersion, byte[] assetData, ModifiableAppCache appCache,
            DataAdapterCache dataAdapterCache) {
        ApplicationMetadata appMetadata = (ApplicationMetadata) appCache.getAppMetadata(appIdVersion);
        loadAsset(assetName, assetData, appMetadata);
    }

    @Override
    public void loadAsset(String assetName, byte[] assetData, ApplicationMetadata appMetadata) {
        appMetadata.putAsset(assetType, assetName, new String(assetData, StandardCharsets.UTF_8));
    }

    /**
     * The strings live in the app metadata, which is dropped with the app: nothing else to clear.
     */
    @Override
    public void clearAssetCache() {
    }

    /**
     * With the flag set, loading is allowed even in multi-tenant mode; without it, the base
     * tenancy rule decides.
     */
    @Override
    public boolean isLoadingSupported() {
        return isMultiTenantSupported || super.isLoadingSupported();
    }

}
