/*
 * Collects everything needed to create a DataAdapter and fill its connection settings: service
 * metadata, the classloader manager, the asset map, app version, app cache and two connection
 * maps. Each is set through a chained "with" method that returns this builder. Subclasses supply
 * build to create the adapter and getConnectionProperties to fill the maps. Both call the shared
 * populateConnectionProperties, which passes the same maps and cached assets to DataAdapterUtil.
 * Service metadata and the app cache are dereferenced there without null checks, so they must be
 * set first.
 */
package com.solvavo.middleware.connectors.dataadapter.codeless;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.ConnectionInput;
import com.wellato.adapter.metadata.model.ConnectionInputMetadata;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.classloader.MiddlewareClassloaderManager;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterExceptionHelper;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ServiceMetadata;

import java.util.List;
import java.util.Map;

public abstract class AbstractAdapterBuilder {
    private ServiceMetadata serviceMetadata;
    private MiddlewareClassloaderManager middlwareClassloader;
    private Map<String, Object> assetMap;
    private AppVersion appVersion;
    private AppCache konyAppCache;
    private Map<String, Object> connectionMap;
    /**
     * Passed next to connectionMap to the same DataAdapterUtil calls, so callers should supply
     * both maps before connection properties are filled.
     */
    private Map<String, Object> connectionMapForHash;
    
    public AbstractAdapterBuilder() {
        super();
    }

    /**
     * Both implementations call getMiddlwareClassloader, which the factory never sets, so
     * withMiddlwareClassloader must be called before build.
     */
    public abstract DataAdapter build() throws MiddlewareException;

    /**
     * Returns nothing despite its name; implementations put their results into connectionMap and
     * connectionMapForHash through populateConnectionProperties and a further DataAdapterUtil
     * call.
     */
    public abstract void getConnectionProperties(DataAdapter objectAdapter, String schemaName) throws DataAdapterException ;
    
    
    public ServiceMetadata getServiceMetadata() {
        return serviceMetadata;
    }

    public AbstractAdapterBuilder withServiceMetadata(ServiceMetadata serviceMeta) {
        this.serviceMetadata = serviceMeta;
        return this;
    }


    public AbstractAdapterBuilder withAppVersion(AppVersion version) {
        this.appVersion = version;
        return this;
    }

    public AbstractAdapterBuilder withConnectionMapForHash(Map<String, Object> connectionParamMapForHash) {
        this.connectionMapForHash = connectionParamMapForHash;
        return this;
    }

    public AbstractAdapterBuilder withConnectionMap(Map<String, Object> connectionParamMap) {
        this.connectionMap = connectionParamMap;
        return this;
    }
    
    public Map<String, Object> getConnectionMap() {
        return connectionMap;
    }

    public Map<String, Object> getConnectionMapForHash() {
        return connectionMapForHash;
    }

    public AppVersion getAppVersion() {
        return appVersion;
    }

    public AppCache getKonyAppCache() {
        return konyAppCache;
    }
    
    public AbstractAdapterBuilder withKonyAppCache(AppCache appCache) {
        this.konyAppCache = appCache;
        return this;
    }

    public MiddlewareClassloaderManager getMiddlwareClassloader() {
        return middlwareClassloader;
    }

    public AbstractAdapterBuilder withMiddlwareClassloader(MiddlewareClassloaderManager middlwareClassloaderManager) {
        this.middlwareClassloader = middlwareClassloaderManager;
        return this;
    }

    public Map<String, Object> getAssetMap() {
        return assetMap;
    }
    public AbstractAdapterBuilder withAssetMap(Map<String, Object> assetsMap) {
        this.assetMap = assetsMap;
        return this;
    }
    
    /**
     * Runs the same DataAdapterUtil population twice with identical targets: once for the supplied
     * connection metadata, skipped when it is null, then for the adapter's login input metadata,
     * skipped when that is null. The login pass always runs second.
     */
    public void populateConnectionProperties(DataAdapter objectAdapter, ConnectionInputMetadata connectionInputMetadata)
            throws DataAdapterException {
        
        try{
            if (connectionInputMetadata != null) {
                // The shared asset map for type "DATAADAPTER" is looked up again on each pass
                // rather than cached.
                DataAdapterUtil.populateConnectionInputGroupMetadata(connectionInputMetadata.getConnectionInputList(), serviceMetadata.getServiceConfigParamMap(), connectionMap,
                        assetMap, konyAppCache.getSharedAssetMapByType("DATAADAPTER"), connectionMapForHash, this.appVersion);
            }
            // The metadata explorer is used without a null check, so an adapter returning null
            // fails here with a NullPointerException.
            ConnectionInputMetadata loginInputMetadata = objectAdapter.getMetaDataExplorer().getLoginInputMetadata();
            if (loginInputMetadata != null) {
                List<ConnectionInput> conInputMetadataList = loginInputMetadata.getConnectionInputList();
                DataAdapterUtil.populateConnectionInputGroupMetadata(conInputMetadataList, serviceMetadata.getServiceConfigParamMap(), connectionMap, assetMap,
                        konyAppCache.getSharedAssetMapByType("DATAADAPTER"), connectionMapForHash, this.appVersion);
            }
        }catch(DataAdapterConnectorException e) {
            // Converts the connector exception so only DataAdapterException is declared; any other
            // exception passes through unchanged.
            throw DataAdapterExceptionHelper.getDataAdapterException(e);
        }
    }

}
