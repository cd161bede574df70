/*
 * Base cache that keeps per-version state for deployed apps: the last timestamp, timestamped diff
 * responses, shared assets grouped by type, pre/post processor metadata, and the data-adapter and
 * service-version caches. Subclasses supply getHighestVersion and may extend addAppMetadata and
 * remove, calling these versions first. The frontend resource identifier receives this cache when
 * it is built, and the resource tracer comes from whichever identifier is current.
 * getRuntimeVersion checks the service version cache before asking the subclass.
 */
package com.solvavo.middleware.registry.impl;

import com.wellato.mapper.javascript.JavaScriptEngineWrapper;
import com.wellato.mobilefabric.rest.ResourceTracer;
import com.wellato.mobilefabric.rest.ResourceTracerImpl;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractAppCache implements ModifiableAppCache {

	private static final Logger LOGGER = LogManager.getLogger(AbstractAppCache.class);
    private final Map<AppVersion, Timestamp> appTimestampCache = new HashMap<>();
    /**
     * One timestamp-sorted map per version, so getAppDiffResult can fall forward to the next later
     * timestamp.
     */
    private final Map<AppVersion, TreeMap<Timestamp, String>> appDiffTimestampCache = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> sharedAssetsCache = new HashMap<>();
    private final JavaScriptEngineWrapper javaScriptEngineWrapper;
    private final Map<AppVersion, ServiceProcessorInfo> prePostProcessorsMetadata = new HashMap<>();
	private final DataAdapterCache dataAdapterCache = new DataAdapterCache();
	private final ServiceVersionCache serviceVersionCache = new ServiceVersionCache();
    private ResourceTracer resourceTracer = new ResourceTracerImpl();
    /**
     * Built with this cache as its argument; initializeFrontendResourceTracer can swap it out
     * later.
     */
    private FrontendResourceIdentifier frontendResourceIdentifier = new FrontendResourceIdentifier(this);

    public AbstractAppCache(JavaScriptEngineWrapper javaScriptEngineWrapper) {
        this.javaScriptEngineWrapper = javaScriptEngineWrapper;
    }

    @Override
    public DataAdapterCache getDataAdapterCache() {
        return dataAdapterCache;
    }

    @Override
    public void putAppDiffResult(AppVersion appVersion, Timestamp createdTimestamp, String metadataResponse) {
        // The inner map is created the first time a version is seen; putting it back when it
        // already exists changes nothing.
        TreeMap<Timestamp, String> timestampMap = appDiffTimestampCache.get(appVersion);
        if (timestampMap == null){
            timestampMap = new TreeMap<>();
        }
        // A second response under the same timestamp replaces the first.
        timestampMap.put(createdTimestamp, metadataResponse);

        appDiffTimestampCache.put(appVersion, timestampMap);
    }

    @Override
    public Timestamp getTimestamp(AppVersion appVersion) {
        return appTimestampCache.get(appVersion);
    }
    
    @Override
    public String getAppDiffResult(AppVersion appVersion, Timestamp timestamp) {
        TreeMap<Timestamp, String> timestampMap = appDiffTimestampCache.get(appVersion);

        // Returns the exact match when one exists, otherwise the value at the smallest timestamp
        // strictly later. With entries at T1 and T3, a lookup at T2 returns T3's response, and a
        // lookup after T3 returns null.
        if(timestampMap != null){
            String metadataResponse = timestampMap.get(timestamp);
            if (metadataResponse == null) {
                if (timestampMap.higherEntry(timestamp) != null) {
                    metadataResponse = timestampMap.higherEntry(timestamp).getValue();
                }
            }
            return metadataResponse;
        }
        return null;
    }

    @Override
    public void putTimestamp(AppVersion appVersion, Timestamp timestamp) {
        appTimestampCache.put(appVersion, timestamp);
    }

    public Map<String, Map<String, Object>> getSharedAssetsCache() {
        return sharedAssetsCache;
    }

    @Override
    public void putSharedAsset(String assetType, String assetName, Object assetValue) {
        // The inner map for a type is made on its first asset; an asset stored again under the
        // same name overwrites the old value.
        if (sharedAssetsCache.get(assetType) != null) {
            sharedAssetsCache.get(assetType).put(assetName, assetValue);
        } else {
            Map<String, Object> assetNameValueMap = new HashMap<>();
            assetNameValueMap.put(assetName, assetValue);
            sharedAssetsCache.put(assetType, assetNameValueMap);
        }
    }

    public Object getSharedAssetByName(String assetType, String assetName) {
        return (sharedAssetsCache.get(assetType) != null)
                ? sharedAssetsCache.get(assetType).get(assetName)
                : null;
    }

    @Override
    public Map<String, Object> getSharedAssetMapByType(String assetType) {
        // Null for a type with no assets; otherwise the live inner map.
        return sharedAssetsCache.get(assetType);
    }

    @Override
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
		// Null when no processor metadata was added for the version; otherwise the lookup by
		// objectIdVerb is passed to that version's metadata.
		return serviceProcessorInfo != null ? serviceProcessorInfo.getProcessorInfo(objectIdVerb) : null;
	}

	@Override
	public void removeProcessorMetadata(AppVersion appVersion) {
		prePostProcessorsMetadata.remove(appVersion);
	}

	@Override
	public ResourceTracer getResourceTracer() {
		return resourceTracer;
	}

    @Override
    public FrontendResourceIdentifier getFrontendResourceIdentifier() {
        return this.frontendResourceIdentifier;
    }

    @Override
    public void remove(AppVersion appVersion) {
        LOGGER.debug("Removing appVersion {} from Resource Identifier", appVersion);
        getFrontendResourceIdentifier().getResourceIdentifierBuilder().remove(appVersion);
        LOGGER.debug("Removing appVersion {} from Service Version cache", appVersion);
        getServiceVersionCache().remove(appVersion);
    }

    @Override
    public ServiceVersionCache getServiceVersionCache() {
        return serviceVersionCache;
    }

    public void initializeFrontendResourceTracer(FrontendResourceIdentifier resourceIdentifier) {
        // The field is set first because the next line reads it through the getter, so the tracer
        // is built from the new identifier.
        this.frontendResourceIdentifier = resourceIdentifier;
        this.resourceTracer = getFrontendResourceIdentifier().buildResourceTracer();
    }

    @Override
    public String getRuntimeVersion(String appId) {
        // The service version cache is checked first; the subclass is asked only when it has no
        // version for appId.
        String version = getServiceVersionCache().getHighestVersion(appId);
        if (version == null) {
            version = getHighestVersion(appId);
        }
        LOGGER.debug("Highest version identifier for appid {} is {}", appId, version);
        return version;
    }

    protected abstract String getHighestVersion(String appId);

    @Override
    public void addAppMetadata(AppVersion appVersion, ApplicationMetadata appMetadata) {
        LOGGER.debug("Adding app version to service version cache {}", appVersion);
        getServiceVersionCache().putVersion(appVersion);
    }
}
