/*
 * Gives one Service a view of its shared ApplicationMetadata, forwarding most lookups to it and
 * adding per-request state of its own. The object id and operation id are set after construction.
 * Object-scoped lookups pass the current objectId to the application metadata, so setObjectId must
 * come before getFieldsMap or getObjectSrcList. The two config maps start empty and are handed out
 * live for callers to fill.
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

    private final ApplicationMetadata appMetadata;
    private final Service             service;
    private String 					  objectId;
    /**
     * Returned by reference from getServiceConfigParamMap. Values read through
     * getServiceConfigParamByParamName must be Strings, or the cast throws ClassCastException.
     */
    private final Map<String, Object> serviceConfigParamMap = new HashMap<String, Object>();
    private final Map<String, Object> processedConfigMap    = new HashMap<String, Object>();
    private String operationId;

    public ServiceMetadata(ApplicationMetadata appMetadata, final Service service) {
        this.appMetadata = appMetadata;
        this.service = service;
    }

    public Functions getFunctions() {
        return appMetadata.getFunctions();
    }

    public Map<String, String> getFieldsMap() {
        return appMetadata.getFieldMapByObjId(objectId);
    }

    public  Map<String, List<TreeNode<String>>> getObjectSrcNodeMap(){
        return appMetadata.getObjectSourceMap();
    }

    public  List<TreeNode<String>> getObjectSrcList(){
        return appMetadata.getObjectSourceNodeListByObjectId(objectId);
    }

    public Map<String, ConfigParam> getAppConfigParams() {
        return appMetadata.getConfigParamMap();
    }    

    public String getAppId() {
        // Both the app id and the version come back null when the metadata has no application
        // version.
        return appMetadata.getApplicationVersion() == null ? null:appMetadata.getApplicationVersion().getAppId();
    }

	public String getVersion() {
		return appMetadata.getApplicationVersion() == null ? null
				: appMetadata.getApplicationVersion().getVersion();
	}


    public ApplicationMetadata getAppMetadata() {
        return appMetadata;
    }

    public Service getService() {
        return service;
    }

    public Map<String, Object> getServiceConfigParamMap() {
        return serviceConfigParamMap;
    }

    public String getServiceConfigParamByParamName(String paramName) {
        return (String) serviceConfigParamMap.get(paramName);
    }

    public Map<String, Object> getProcessedConfigMap() {
        return processedConfigMap;
    }

    public String getSupportedMethods() {
        // Defaults to "POST" when the kony_http_supported_methods parameter is absent or mapped to
        // null. When it is present, the map lookup runs twice.
        return getServiceConfigParamByParamName("kony_http_supported_methods") == null?"POST":getServiceConfigParamByParamName("kony_http_supported_methods");
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public String getOperationId() {
        return operationId;
    }

	public String getObjectId() {
        return objectId;
    }

	public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
    

}
