/*
 * Holds the inputs a concrete builder needs to create a data adapter and fill its connection
 * properties: service metadata, class loader manager, asset map, app version, app cache and two
 * connection maps. Callers set these through the fluent with-methods and then call build and
 * getConnectionProperties, which subclasses implement. populateConnectionProperties is the shared
 * step subclasses call to pass the adapter's connection inputs and login inputs, together with the
 * stored state, to DataAdapterUtil. It dereferences the service metadata and the app cache, so
 * both must be set before it runs.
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
    private Map<String, Object> connMap;
    private Map<String, Object> connMapForHash;

    /**
     * Creates the adapter instance from the state set through the with-methods; each subclass
     * decides how the adapter is located.
     */
    public abstract DataAdapter build() throws MiddlewareException;

    /**
     * Fills the connection maps for an adapter that this builder has already built; only some
     * subclasses read the schema name.
     */
    public abstract void getConnectionProperties(DataAdapter adapter, String schemaName) throws DataAdapterException;


    public ServiceMetadata getServiceMetadata() {
        return serviceMetadata;
    }

    /**
     * Each with-method assigns one field and returns this, so calls can be chained in any order.
     * The chain is typed as the abstract builder, so subclass-only methods are not reachable
     * through it.
     */
    public AbstractAdapterBuilder withServiceMetadata(ServiceMetadata serviceMetadata) {
        this.serviceMetadata = serviceMetadata;
        return this;
    }

    public AbstractAdapterBuilder withAppVersion(AppVersion appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public AbstractAdapterBuilder withConnHashMap(Map<String, Object> connMapForHash) {
        this.connMapForHash = connMapForHash;
        return this;
    }

    public AbstractAdapterBuilder withConnMap(Map<String, Object> connMap) {
        this.connMap = connMap;
        return this;
    }

    public Map<String, Object> getConnMap() {
        return connMap;
    }

    public Map<String, Object> getConnMapForHash() {
        return connMapForHash;
    }

    public AppVersion getAppVersion() {
        return appVersion;
    }


    public AppCache getKonyAppCache() {
        return konyAppCache;
    }

    public AbstractAdapterBuilder withKonyAppCache(AppCache konyAppCache) {
        this.konyAppCache = konyAppCache;
        return this;
    }

    public MiddlewareClassloaderManager getMiddlwareClassloader() {
        return middlwareClassloader;
    }

    public AbstractAdapterBuilder withMiddlwareClassloader(MiddlewareClassloaderManager middlwareClassloader) {
        this.middlwareClassloader = middlwareClassloader;
        return this;
    }

    public Map<String, Object> getAssetMap() {
        return assetMap;
    }

    public AbstractAdapterBuilder withAssetMap(Map<String, Object> assetMap) {
        this.assetMap = assetMap;
        return this;
    }

    /**
     * Handles two input groups in turn: the connection metadata passed in, then the login metadata
     * the adapter's explorer reports. A null group is skipped, so passing null still processes the
     * login inputs.
     */
    public void populateConnectionProperties(DataAdapter adapter, ConnectionInputMetadata connectionInputMetadata) throws DataAdapterException {
        try {
            if (connectionInputMetadata != null) {
                List<ConnectionInput> conInputMetadataList = connectionInputMetadata.getConnectionInputList();
                // On each pass the shared assets of type DATAADAPTER are fetched from the app
                // cache, and the same connMap and connMapForHash receive the results of both
                // groups.
                DataAdapterUtil.populateConnectionInputGroupMetadata(conInputMetadataList, serviceMetadata.getServiceConfigParamMap(), connMap,
                        assetMap, konyAppCache.getSharedAssetMapByType("DATAADAPTER"),
                        connMapForHash, appVersion);
            }

            // Login inputs always come from the adapter itself, whichever connection metadata the
            // subclass supplied.
            ConnectionInputMetadata loginInputMetadata = adapter.getMetaDataExplorer().getLoginInputMetadata();
            if (loginInputMetadata != null) {
                List<ConnectionInput> conInputMetadataList = loginInputMetadata.getConnectionInputList();
                DataAdapterUtil.populateConnectionInputGroupMetadata(conInputMetadataList, serviceMetadata.getServiceConfigParamMap(), connMap,
                        assetMap, konyAppCache.getSharedAssetMapByType("DATAADAPTER"),
                        connMapForHash, appVersion);
            }

        } catch (DataAdapterConnectorException e) {
            // Connector errors from either pass are converted, so callers only have to handle
            // DataAdapterException.
            throw DataAdapterExceptionHelper.getDataAdapterException(e);
        }
    }
}
