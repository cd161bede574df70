/*
 * Declares the application cache contract, keyed by AppVersion, for metadata, diff results,
 * timestamps and processor info. It also hands out shared helpers: ServiceVersionCache,
 * DataAdapterCache, a JavaScript engine wrapper and resource tracers.
 */
package com.solvavo.middleware.registry;

import com.wellato.mapper.javascript.JavaScriptEngineWrapper;
import com.wellato.mobilefabric.rest.ResourceTracer;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.api.processor.impl.ProcessorInfo;
import com.solvavo.middleware.frontendurls.FrontendResourceIdentifier;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;

public interface AppCache extends Cacheable
{
    
    <T> T getAppMetadata(AppVersion appVersion);
    
    String getAppDiffResult(AppVersion appVersion, Timestamp tsUpdate);

    Set<AppVersion> getAllKeys();

    ServiceVersionCache getServiceVersionCache();

    void remove(AppVersion appVersion);

    Map<String, Object> getSharedAssetMapByType(String assetType);

    Timestamp getTimestamp(AppVersion appVersion);

    JavaScriptEngineWrapper getJavaScriptEngineWrapper();

    ProcessorInfo getProcessorMetadata(AppVersion appVersion, String processorLogicalName);

    ResourceTracer getResourceTracer();

    FrontendResourceIdentifier getFrontendResourceIdentifier();

    void initializeFrontendResourceTracer(FrontendResourceIdentifier frontendResourceIdentifier);

    String getRuntimeVersion(String appID);
    
    DataAdapterCache getDataAdapterCache();

    String getSchemaName();
}
