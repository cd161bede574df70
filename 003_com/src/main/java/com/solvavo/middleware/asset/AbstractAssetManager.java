/*
 * Base for asset managers that turns loading failures into log entries and decides loading support
 * from the tenancy mode. Subclasses supply loadAssetCore and may report multi-tenant support; the
 * final loadAsset and isLoadingSupported wrap these hooks.
 */
package com.solvavo.middleware.asset;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract class AbstractAssetManager implements AssetManager {

    private static final Logger LOGGER = LogManager.getLogger(AbstractAssetManager.class);

    /**
     * Any exception from loadAssetCore is logged with the asset name and swallowed, so the caller
     * never sees a loading failure.
     */
    public final void loadAsset(String assetName, AppVersion appIdVersion, byte[] assetData, ModifiableAppCache appCache) {
        try {
            loadAssetCore(assetName, appIdVersion, assetData, appCache);
        }
        catch(Exception ex) {
            LOGGER.error("Failed to load asset: {}", assetName, ex);
        }
    }

    public void clearAssetCache(ModifiableAppCache appCache, AppVersion appVersion) { }
    
    /**
     * Removes one asset from the map held for its type; a missing app or type map does nothing.
     */
    public void clearAssetWithName(ModifiableAppCache appCache, AppVersion appVersion, String assetType, String assetName) {
        ApplicationMetadata appMetadata = (ApplicationMetadata) appCache.getAppMetadata(appVersion);
        if(appMetadata!= null && appMetadata.getAssetMap().get(assetType)!=null) {
            ((Map) appMetadata.getAssetMap().get(assetType)).remove(assetName);
        }
        
    }

    /**
     * Single-tenant deployments always load. In multi-tenant mode, only subclasses that return
     * true from isMultiTenantSupported load.
     */
    public final boolean isLoadingSupported() {
        return !TenantUtilities.isMultiTenant() || isMultiTenantSupported();
    }

    protected boolean isMultiTenantSupported() {
        return false;
    }

    protected String byteToString(byte[] assetData) {
        return new String(assetData, StandardCharsets.UTF_8);
    }

    protected abstract void loadAssetCore(String assetName, AppVersion appIdVersion, byte[] assetData, ModifiableAppCache appCache) throws Exception;

}
