package com.solvavo.middleware.registry.impl;

import com.wellato.adapter.criteria.TreeNode;
import com.wellato.mapper.registry.vo.Functions;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.CustomBackendRequestProvider;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.ParentChildType;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Objectgroup;
import com.solvavo.middleware.registry.vo.Operationmapping;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.servlet.KonyCustomDataProviderManager;
import com.solvavo.middleware.throttle.MWThrottle;
import com.solvavo.middleware.throttle.ThrottleDetails;
import com.solvavo.middleware.throttle.ThrottleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the metadata of an application.
 */

public class ApplicationMetadata {
    /**
     * Per-version metadata holder. Getters return the live maps, so callers that change them
     * change this metadata directly.
     */
    private final AppCache                                         appCache;
    private AppVersion                                             applicationVersion;
    private final Map<String, Map<String, String>>                 objFieldMap;
    private final Map<String, Map<String, Operationmapping>>       operatonMapingsMap;
    private final Map<String, List<TreeNode<String>>>              objectSourceMap;
    private final Map<String, ObjectMetadata>                      objectMap;
    private final List<String>                                     objectNames;
    private final List<String>                                     mappedWorkflows;
    /**
     * Unlike the other maps, this one stays null until set, so lookups by parameter name fail
     * before setConfigParamMap is called.
     */
    private Map<String, ConfigParam>                               configParamMap;
    private Functions                                              functions;
    private final Map<String, Objectgroup>                         objectGroupMap;
    private final Map<String, Map<String, Object>>                 assetMap;
    private final Map<String, ServiceMetadata>                     serviceMetadataMap;
    private final Map<String, String>                              appConfig;
    private final Map<String, List<ParentChildType>>               parentChildListByChildObjectname;
    /**
     * The total-rate throttle and the per-IP throttle are created with different boolean flags and
     * message templates. The {0} and {1} placeholders are filled in by the throttle.
     */
    private final MWThrottle                                       totalLimitThrottle = new MWThrottle(
            "totalRateLimit",
            true,
            "Total Rate Limit has been exceeded for service {0} at {1}. Please contact your administrator for more details.");
    private final MWThrottle                                       ipLimitThrottle    = new MWThrottle(
            "rateLimitPerIP",
            false,
            "Rate Limit per IP has been exceeded by the address {0} at {1}. Please contact your administrator for more details.");
    private String                                                 jarModuleName;

    private final Map<String, String> objectWorkflowMappings = new HashMap<>();
    private final Map<String, WorkFlowMetadata> workFlowMetadaMap = new HashMap<>();

    public ApplicationMetadata(AppCache appCache) {
        this.appCache = appCache;
        this.objFieldMap = new HashMap<>();
        this.objectSourceMap = new HashMap<>();
        this.functions = new Functions();
        this.operatonMapingsMap = new HashMap<>();
        // A LinkedHashMap keeps objects in insertion order.
        this.objectMap = new LinkedHashMap<>();
        this.objectNames = new ArrayList<>();
        this.mappedWorkflows = new ArrayList<>();
        this.objectGroupMap = new HashMap<>();
        this.assetMap = new HashMap<>();
        this.serviceMetadataMap = new HashMap<>();
        this.appConfig = new HashMap<>();
        this.parentChildListByChildObjectname = new HashMap<>();
    }

    /**
     * @return AppCache object
     */
    public AppCache getAppCache() {
        return appCache;
    }

    /**
     * @return objectId, map - fieldMap
     */
    public Map<String, Map<String, String>> getObjFieldMap() {
        return objFieldMap;
    }

    /**
     * @param objectId the object Id
     * @return Map - field map
     */
    public Map<String, String> getFieldMapByObjId(String objectId) {
        return objFieldMap.get(objectId);
    }

    /**
     * @param objectId the object Id
     * @return list of tree node
     */
    public List<TreeNode<String>> getObjectSourceNodeListByObjectId(String objectId) {
        return objectSourceMap.get(objectId);
    }

    /**
     * @return all objects source tree node list
     */
    public Map<String, List<TreeNode<String>>> getObjectSourceMap() {
        return objectSourceMap;
    }

    /**
     * @return the functions object
     */
    public Functions getFunctions() {
        return functions;
    }

    /**
     *
     * @param functions the functions object
     */
    public void setFunctions(Functions functions) {
        this.functions = functions;
    }

    /**
     * @return config param map
     */
    public Map<String, ConfigParam> getConfigParamMap() {
        return configParamMap;
    }

    /**
     *
     * @param configParamList config param map
     */
    public void setConfigParamMap(Map<String, ConfigParam> configParamList) {
        this.configParamMap = configParamList;
    }

    /**
     *
     * @param paramName Param name
     * @return config param mapped to {@code paramName}
     */
    public ConfigParam getConfigParamByParamName(String paramName) {
        // Throws a NullPointerException if the config param map has not been set.
        return getConfigParamMap().get(paramName);
    }

    /**
     * @return mape of objectid and Operationmapping map
     */
    public Map<String, Map<String, Operationmapping>> getOperatonMapingsMap() {
        return operatonMapingsMap;
    }

    /**
     * 
     * @param objectId the object id
     * @return Operation mapping map for given object id
     */
    public Map<String, Operationmapping> getOperatonMapingByObjectId(String objectId) {
        return operatonMapingsMap.get(objectId);
    }

    /**
     * 
     * @param objectName the object name
     * @return object metadata
     */
    public ObjectMetadata getObjectMetadata(String objectName) {
        return objectMap.get(objectName);
    }

    /**
     *
     * @return return the Application Version Object
     */
    public AppVersion getApplicationVersion() {
        return applicationVersion;
    }

    /**
     * @param applicationVersion {@see com.solvavo.commons.vo.AppVersion}
     */
    public void setApplicationVersion(AppVersion applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    /**
     * @return map of the form <ASSET_TYPE, Map<ASSET_NAME, ASSET_VALUE(OBJECT)>>
     */
    public Map<String, Map<String, Object>> getAssetMap() {
        return assetMap;
    }

    /**
     * All Mapped WorkFlows for this app
     * @return all mapped workflows
     */
    public List<String> getMappedWorkflows () {
        return mappedWorkflows;
    }

    /**
     *
     * @param assetType the type of Asset
     * @param assetName the name of Asset
     * @param assetValue Value of the Asset
     */
    public void putAsset(String assetType, String assetName, Object assetValue) {
        // The inner map for an asset type is created on first use. A repeated name overwrites the
        // earlier value.
        if (assetMap.get(assetType) != null) {
            assetMap.get(assetType).put(assetName, assetValue);
        } else {
            Map<String, Object> assetNameValueMap = new HashMap<>();
            assetNameValueMap.put(assetName, assetValue);
            assetMap.put(assetType, assetNameValueMap);
        }
    }

    /**
     *
     * @param assetType the type of Asset
     * @param assetName the name of Asset
     * @return the value of the Asset by assetName
     */
    public Object getAssetByName (String assetType, String assetName) {
        return (assetMap.get(assetType) != null) ? assetMap.get(assetType).get(assetName) : null;
    }

    /**
     * @return objectgrup map object
     */
    public Map<String, Objectgroup> getObjectGroupMap() {
        return objectGroupMap;
    }

    /**
     *
     * @param serviceId the service Id
     * @return serviceMetadata object
     */
    public ServiceMetadata getServiceMetadata(String serviceId) {
        return serviceMetadataMap.get(serviceId);
    }

    /**
     *
     * @param serviceId service id
     * @return service object for {@code serviceId}
     */
    public Service getService(String serviceId) {
        return (getServiceMetadata(serviceId) != null) ? getServiceMetadata(serviceId).getService() : null;
    }

    /**
     *
     * @return the service id's list
     */
    public Set<String> getServiceNames() {
        // This is a live key view of the service map, not a copy.
        return serviceMetadataMap.keySet();
    }

    /**
     * @return List of all object names
     */
    public List<String> getObjectNames() {
        return objectNames;
    }

    /**
     * @return map with key object name and value object metadata
     */
    Map<String,ObjectMetadata> getObjectMap() {
        return objectMap;
    }

    /**
     *
     * @param serviceId service id
     * @param serviceMetadata service metadata
     */
    public void addServiceMetadata(String serviceId, ServiceMetadata serviceMetadata) {
        this.serviceMetadataMap.put(serviceId, serviceMetadata);
    }

    /**
     *
     * @return map with key child object name and value list of parent child type
     */
    public Map<String, List<ParentChildType>> getParentChildListByChildObjectname() {
        return parentChildListByChildObjectname;
    }

    /**
     * @return the MWThrottleTotalLimit
     */
    public MWThrottle getTotalLimitThrottle() {
        return totalLimitThrottle;
    }

    /**
     * @return the MWThrottleIpLimit
     */
    public MWThrottle getIpLimitThrottle() {
        return ipLimitThrottle;
    }

    /**
     * The existing config is cleared before the new values are added, so keys missing from the new
     * config do not survive. A null argument leaves it empty. Both throttles are then refreshed
     * from the result, so this order must hold.
     */
    public void populateAppConfig(Map<String, String> newAppConfig) {
        appConfig.clear();
        if (newAppConfig != null) {
            appConfig.putAll(newAppConfig);
        }
        totalLimitThrottle.updateRuntimeLimit(appConfig);
        ipLimitThrottle.updateRuntimeLimit(appConfig);
    }

    /**
     * Design-time limits come from the config params, while runtime limits come from
     * populateAppConfig. Each throttle receives both.
     */
    public void populateThrottlingInfo(List<ConfigParam> configParams) {
        Map<String, String> throttlingInfo = ThrottleUtil.getMapFromConfig(configParams);
        totalLimitThrottle.updateDesignTimeLimit(throttlingInfo);
        ipLimitThrottle.updateDesignTimeLimit(throttlingInfo);
    }

    public String getJarModuleName() {
        return this.jarModuleName;
    }

    public void setJarModuleName(String jarModuleName) {
        this.jarModuleName = jarModuleName;
    }

    public void addWorkFlowMetadata(String id, WorkFlowMetadata workFlowMeta) {
        workFlowMetadaMap.put(id, workFlowMeta);
    }

    /**
     * This is a two-step lookup from object to workflow id to metadata. An unmapped object gives a
     * null id, and the second lookup then returns null, since HashMap accepts null keys.
     */
    public WorkFlowMetadata getWorkFlowMetadataByObjectId(String objectId) {
        String workflowId = objectWorkflowMappings.get(objectId);
        return workFlowMetadaMap.get(workflowId);
    }

    public void addObjectWorkflowMappings(String objectId, String workflowId) {
        objectWorkflowMappings.put(objectId, workflowId);
    }
    
    /**
     * Returns the process-wide provider and does not depend on this application.
     */
    public CustomBackendRequestProvider getCustomDataProvider() {
		return KonyCustomDataProviderManager.getInstance().getCustomDataProvider();
	}

    /**
     * The runtime app config last loaded by populateAppConfig (a live view, not a copy).
     */
    public Map<String, String> getAppConfig() {
        return appConfig;
    }

    /**
     * Rate limit windows of the older per-app throttle strategies, keyed by throttle type; the
     * strategies replace entries as windows expire, so the state lives as long as the metadata.
     */
    private final Map<String, ThrottleDetails> throttleDetailsMap = new ConcurrentHashMap<String, ThrottleDetails>();

    public Map<String, ThrottleDetails> getThrottleDetailsMap() {
        return throttleDetailsMap;
    }
}
