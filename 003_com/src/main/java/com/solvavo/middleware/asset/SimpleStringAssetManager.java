package com.solvavo.middleware.asset;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

/**
 * Stores an asset as a UTF-8 string in the app metadata under a fixed type; whether it loads in
 * multi-tenant mode is set per instance.
 */
class SimpleStringAssetManager extends AbstractAssetManager {

    private final String assetType;

    private final boolean isMultiTenantSupported;

    SimpleStringAssetManager(String assetType, boolean isMultiTenantSupported) {
        this.assetType = assetType;
        this.isMultiTenantSupported = isMultiTenantSupported;
    }

    @Override
    public void loadAssetCore(String assetName, AppVersion appIdVersion, byte[] assetData, ModifiableAppCache appCache) {
        ApplicationMetadata appMetadata = (ApplicationMetadata) appCache.getAppMetadata(appIdVersion);
        appMetadata.putAsset(assetType, assetName, byteToString(assetData));
    }

    @Override
    public boolean isMultiTenantSupported() {
        return isMultiTenantSupported;
    }

}
