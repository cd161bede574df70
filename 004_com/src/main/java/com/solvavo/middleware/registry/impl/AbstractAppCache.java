/*
 * Keeps per-application-version registry data in memory for concrete app caches. It holds
 * timestamps, diff results ordered by creation time, shared assets grouped by type and processor
 * metadata, and it owns a DataAdapterCache and a ServiceVersionCache. Subclasses supply
 * getHighestVersion, which getRuntimeVersion uses only when the service version cache has no
 * answer. The base versions of addAppMetadata and remove update the service version cache and the
 * resource identifier, so overriding classes need to call super to keep them current.
 */
package com.solvavo.middleware.registry.impl;

import com.wellato.mapper.javascript.JavaScriptEngineWrapper;
import com.wellato.mobilefabric.rest.ResourceTracer;
import com.wellato.mobilefabric.rest.ResourceTracerImpl;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.api.processor.impl.ProcessorInfo;
import com.solvavo.middleware.frontendurls.FrontendResourceIdentifier;
import com.solvavo.middleware.processors.ServiceProcessorInfo;
import com.solvavo.middleware.registry.DataAdapterCache;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.registry.ServiceVersionCache;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class AbstractAppCache implements ModifiableAppCache {
    private static final Logger LOGGER = Logger.getLogger(AbstractAppCache.class);
    private final Map<AppVersion, Timestamp> appTimestampCache = new HashMap<>();
    /**
     * Each version maps to a TreeMap sorted by timestamp, which lets getAppDiffResult move forward
     * to the next later entry. The LinkedHashMap keeps versions in the order they were first
     * added.
     */
    private final Map<AppVersion, TreeMap<Timestamp, String>> appDiffTimestampCache = new LinkedHashMap<>();
    /**
     * The outer key is the asset type and the inner key the asset name.
     */
    private final Map<String, Map<String, Object>> sharedAssetsCache = new HashMap<>();
    private final JavaScriptEngineWrapper javaScriptEngineWrapper;
    private final Map<AppVersion, ServiceProcessorInfo> prePostProcessorsMetadata = new HashMap<>();
    private final DataAdapterCache dataAdapterCache = new DataAdapterCache();
    private final ServiceVersionCache serviceVersionCache = new ServiceVersionCache();
    private ResourceTracer resourceTracer;
    private FrontendResourceIdentifier frontendResourceIdentifier;

    public AbstractAppCache(JavaScriptEngineWrapper javaScriptEngineWrapper) {
        this.resourceTracer = new ResourceTracerImpl();
        // The resource identifier is built around this cache, and initializeFrontendResourceTracer
        // can replace it later.
        this.frontendResourceIdentifier = new FrontendResourceIdentifier(this);
        this.javaScriptEngineWrapper = javaScriptEngineWrapper;
    }

    public DataAdapterCache getDataAdapterCache() {
        return dataAdapterCache;
    }

    /**
     * Creates the per-version map on first use. A second result with the same timestamp replaces
     * the first.
     */
    public void putAppDiffResult(AppVersion appVersion, Timestamp createdTimestamp, String metadataResponse)
    {
        TreeMap<Timestamp, String> timestampMap = appDiffTimestampCache.get(appVersion);
        if(timestampMap == null) {
            timestampMap = new TreeMap<>();
        }
        timestampMap.put(createdTimestamp, metadataResponse);
        appDiffTimestampCache.put(appVersion, timestampMap);
    }

    public Timestamp getTimestamp(AppVersion appVersion)
    {
        return appTimestampCache.get(appVersion);
    }

    /**
     * Returns the exact timestamp match, or else the value at the smallest later timestamp. For
     * example, with entries at 10 and 20, asking for 15 gives the value at 20, asking for 25 gives
     * null, and an unknown version gives null.
     */
    public String getAppDiffResult(AppVersion appVersion,Timestamp timestamp)
    {
        String metadataResponse;
        TreeMap<Timestamp, String> timestampMap = appDiffTimestampCache.get(appVersion);
        if(timestampMap != null){
            metadataResponse = timestampMap.get(timestamp);
            if (metadataResponse == null) {
                if(timestampMap.higherEntry(timestamp) != null) {
                    metadataResponse = timestampMap.higherEntry(timestamp).getValue();
                }
            }
            return metadataResponse;
        }
        return null;
    }

    public void putTimestamp(AppVersion appVersion, Timestamp timestamp)
    {
        appTimestampCache.put(appVersion, timestamp);
    }

    /**
     * Returns the live map, so callers' changes alter the cache itself.
     */
    public Map<String, Map<String,Object>> getSharedAssetsCache() {
        return sharedAssetsCache;
    }

    /**
     * Creates the inner map for a type on its first asset. Storing the same name again overwrites
     * the old value.
     */
    public void putSharedAsset(String assetType, String assetName, Object assetValue) {
        if(sharedAssetsCache.get(assetType) != null) {
            sharedAssetsCache.get(assetType).put(assetName, assetValue);
        }
        else {
            Map<String, Object> assetNameValueMap = new HashMap<>();
            assetNameValueMap.put(assetName, assetValue);
            sharedAssetsCache.put(assetType, assetNameValueMap);
        }
    }

    public Object getSharedAssetByName(String assetType, String assetName) {
        return sharedAssetsCache.get(assetType) != null ? sharedAssetsCache.get(assetType).get(assetName) : null;
    }

    /**
     * Returns the live inner map, or null if no asset of that type was stored.
     */
    public Map<String, Object> getSharedAssetMapByType(String assetType){
        return sharedAssetsCache.get(assetType);
    }

    public JavaScriptEngineWrapper getJavaScriptEngineWrapper() {
        return javaScriptEngineWrapper;
    }

    @Override
    public void addProcessorMetadata(AppVersion appVersion, ServiceProcessorInfo metadata) {
        prePostProcessorsMetadata.put(appVersion, metadata);
    }

    @Override
    public ProcessorInfo getProcessorMetadata(AppVersion appVersion, String objectIdVerb) {
    	ServiceProcessorInfo serviceProcessorInfo = prePostProcessorsMetadata.get(appVersion);
        // Returns null when no processor metadata was added for the version.
        return serviceProcessorInfo != null ? serviceProcessorInfo.getProcessorInfo(objectIdVerb) : null;
    }

    @Override
    public void removeProcessorMetadata(AppVersion appVersion) {
    	prePostProcessorsMetadata.remove(appVersion);
    }

    public ResourceTracer getResourceTracer() {
        return resourceTracer;
    }

    @Override
    public FrontendResourceIdentifier getFrontendResourceIdentifier() {
        return frontendResourceIdentifier;
    }

    /**
     * Clears the version only from the resource identifier and the service version cache. The
     * timestamps, diffs, shared assets and processor metadata kept here are left in place.
     */
    @Override
    public void remove(AppVersion appVersion) {
        LOGGER.D().debugLog(Logger.T, "Removing appVersion {} from Resource Identifier" ,appVersion);
        getFrontendResourceIdentifier().getResourceIdentifierBuilder().remove(appVersion);

        LOGGER.D().debugLog(Logger.T, "Removing appVersion {} from Service Version cache" ,appVersion);
        getServiceVersionCache().remove(appVersion);
    }

    @Override
    public ServiceVersionCache getServiceVersionCache() {
        return serviceVersionCache;
    }

    /**
     * The identifier must be assigned before the tracer is built, because the tracer is built from
     * getFrontendResourceIdentifier.
     */
    public void initializeFrontendResourceTracer(FrontendResourceIdentifier resourceIdentifier) {
        frontendResourceIdentifier = resourceIdentifier;
        this.resourceTracer = getFrontendResourceIdentifier().buildResourceTracer();
    }

    @Override
    public String getRuntimeVersion(String appId) {
        // The service version cache is checked first. The subclass lookup runs only when it
        // returns null.
        String version = getServiceVersionCache().getHighestVersion(appId);
        if(version == null) {
            version = getHighestVersion(appId);
        }
        LOGGER.D().debugLog(Logger.T, "Highest version identifier for appid {} is {}",appId, version);
        return version;
    }

    @Override
    public void addAppMetadata(AppVersion appVersion, ApplicationMetadata appMetadata) {
        LOGGER.D().debugLog(Logger.T, "Adding app version to service version cache {}", appVersion);
        getServiceVersionCache().putVersion(appVersion);
    }

    protected abstract String getHighestVersion(String appId);
}
