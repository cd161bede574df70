/*
 * Wraps an AssetManager's asset loading so that any exception thrown by a subclass's loadAssetCore
 * is logged and swallowed instead of reaching the caller. Subclasses supply only loadAssetCore,
 * because loadAsset and isLoadingSupported are final. Clearing is either a no-op or a removal from
 * the application metadata's asset map.
 */
package com.solvavo.middleware.asset;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Implements the fool proofing boiler plate on top of the {@link AssetManager}'s functionality, i.e,
 * hides the exceptions, logs the failures etc.
 */
abstract class AbstractAssetManager implements AssetManager {
    
    private static final Logger LOGGER = Logger.getLogger(AbstractAssetManager.class);
    
    @Override
    public final void loadAsset(String assetName, AppVersion appIdVersion, byte[] assetData, ModifiableAppCache localCache) {
        try {
            loadAssetCore(assetName, appIdVersion, assetData, localCache);
        } catch(Exception ex) {
            LOGGER.E().errorLog(Logger.T, "Failed to load asset: {}", new Object[]{assetName});
            LOGGER.E().errorLog(Logger.T, "{}", ex);
        }
    }

    @Override
    public void clearAssetCache(ModifiableAppCache appCache, AppVersion appVersion) {
        // no op
    }

    @Override
    public void clearAssetWithName(ModifiableAppCache appCache, AppVersion appVersion, String assetType, String assetKey) {
        // If there is no metadata or no map for assetType, the cache is left unchanged; otherwise
        // only the assetKey entry is removed from that type's map.
        ApplicationMetadata appMetadata = (ApplicationMetadata) appCache.getAppMetadata(appVersion);
        if (appMetadata != null && (null != appMetadata.getAssetMap().get(assetType))) {
            ((Map) appMetadata.getAssetMap().get(assetType)).remove(assetKey);
        }
    }

    @Override
    public final boolean isLoadingSupported() {
        // In single-tenant mode loading is always allowed; in multi-tenant mode it is allowed only
        // when a subclass overrides isMultiTenantSupported to return true.
        return !TenantUtilities.isMultiTenant() || isMultiTenantSupported();
    }

    protected boolean isMultiTenantSupported() {
        return false;
    }
    
    /**
     * Decodes the raw bytes as UTF-8 whatever the platform default charset is.
     */
    protected String byteToString(byte[] assetData) {
        return new String(assetData, StandardCharsets.UTF_8);
    }
    
    protected abstract void loadAssetCore(String assetName, AppVersion appIdVersion, byte[] assetData, ModifiableAppCache localCache) throws Exception;   

}
