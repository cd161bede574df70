/*
 * Gives one service a view of its application's metadata. It pairs a Service with the owning
 * ApplicationMetadata and an object id, and answers field-map and source-tree questions by looking
 * up that object id in the application's maps. It also holds two maps of its own, for the
 * service's config params and its processed config.
 */
package com.solvavo.middleware.registry.impl;

import com.wellato.adapter.criteria.TreeNode;
import com.wellato.mapper.registry.vo.Functions;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceMetadata {
    private ApplicationMetadata appMetadata;
    private String objectId;
    private Service service;
    private Map<String, Object> serviceConfigParamMap = new HashMap<String, Object>();
    private Map<String, Object> processedConfigMap = new HashMap<String, Object>();

    /**
     * This constructor leaves appMetadata null, and no setter assigns it later. On such an
     * instance, every method that delegates to appMetadata throws NullPointerException.
     */
    public ServiceMetadata() {}

    public ServiceMetadata(ApplicationMetadata appMetadata, Service service) {
        this.appMetadata = appMetadata;
        this.service = service;
    }
    public Functions getFunctions() {
        return appMetadata.getFunctions();
    }
    public Map<String, String> getFieldsMap() {
        // Reads the current objectId, so setObjectId must be called first. An id with no entry
        // gives null.
        return appMetadata.getFieldMapByObjId(objectId);
    }

    public Map<String, List<TreeNode<String>>> getObjectSrcNodeMap() {
        return appMetadata.getObjectSourceMap();
    }
    public List<TreeNode<String>> getObjectSrcList() {
        return appMetadata.getObjectSourceNodeListByObjectId(objectId);
    }

    /**
     * @return the objectId
     */
    public String getObjectId() {
        return objectId;
    }

    /**
     * @param objectId the objectId to set
     */
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * @return appConfigParams Map 
     */
    public Map<String, ConfigParam> getAppConfigParams() {
        return appMetadata.getConfigParamMap();
    }

    public String getAppId() {
        // Returns null instead of failing when no application version has been set.
        return appMetadata.getApplicationVersion() == null ? null : appMetadata.getApplicationVersion().getAppId();
    }
    public String getVersion() {
        return appMetadata.getApplicationVersion() == null ? null : appMetadata.getApplicationVersion().getVersion();
    }

    /**
     * @return the appMetadata
     */
    public ApplicationMetadata getAppMetadata() {
        return appMetadata;
    }

    /**
     * @return the service
     */
    public Service getService() {
        return service;
    }

    /**
     * @param service the service to set
     */
    public void setService(Service service) {
        this.service = service;
    }
    
    /** 
     * @return serviceConfigParamMap
     */
    public Map<String, Object> getServiceConfigParamMap() {
    	// Returned without copying, so changes made through the result are kept here.
    	return serviceConfigParamMap;
    }
    
    public String getServiceConfigParamByParamName(String paramName) {
		// The map holds Objects, so a non-String value stored under paramName makes this cast
		// throw ClassCastException.
		return (String) serviceConfigParamMap.get(paramName);
	}
    
    public Map<String, Object> getProcessedConfigMap() {
		return processedConfigMap;
	}
    
    public String getSupportedMethods() {
    	// Falls back to POST when the service configures no supported methods.
    	return getServiceConfigParamByParamName("kony_http_supported_methods") == null ? "POST" : getServiceConfigParamByParamName("kony_http_supported_methods");    	
    }
    
}
