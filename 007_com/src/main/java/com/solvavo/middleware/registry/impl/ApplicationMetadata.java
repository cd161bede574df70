/*
 * Holds the per-application lookup data prepared from a parsed descriptor. By object id it keeps
 * field mappings, operation-to-service mappings and source trees; it also keeps objects by id,
 * config parameters by name, functions, service metadata by service id, assets grouped by type,
 * app config and throttle details by type. The getters hand out the HashMaps themselves, so
 * callers such as ApplicationHelper.prepareAppMetadata fill and read them in place.
 */
package com.solvavo.middleware.registry.impl;

import com.wellato.adapter.criteria.TreeNode;
import com.wellato.mapper.registry.vo.Functions;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.throttle.ThrottleDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationMetadata {
	
	/**
	 * Stays null until setApplicationVersion is called.
	 */
	private AppVersion applicationVersion = null;
	
	/**
	 * objectId to (source field to target field).
	 */
	private Map<String, Map<String, String>> objFieldMap;
	
	/**
	 * objectId to (operation to service id).
	 */
	private Map<String, Map<String, String>> operatonMapingsMap;
	
	/**
	 * objectId to a list of source trees, one per top-level source.
	 */
	private Map<String, List<TreeNode<String>>> objectSourceMap;
	
	private Map<String, com.solvavo.middleware.registry.vo.Object> objectMap;
	
	/**
	 * Neither constructor creates this map: it is null until setConfigParamMap is called, and
	 * getConfigParamByParamName throws NullPointerException before then.
	 */
	private Map<String, ConfigParam>   configParamMap;
     
     private Functions functions = null;
     
     /**
      * Asset type to (asset name to value), filled through putAsset.
      */
     private Map<String, Map<String, Object>> assetMap;

     private Map<String, ServiceMetadata> serviceMetadataMap;
     
     private Map<String, String> appConfig;
     
     private Map<String, ThrottleDetails> throttleDetailsMap;
     
     /**
      * Starts every map empty except configParamMap, which stays null, and creates an empty
      * Functions.
      */
     public ApplicationMetadata() {
          objFieldMap = new HashMap<String, Map<String, String>>();
          objectSourceMap = new HashMap<String, List<TreeNode<String>>>();
          functions = new Functions();
          operatonMapingsMap = new HashMap<String, Map<String, String>>();
          objectMap = new HashMap<String, com.solvavo.middleware.registry.vo.Object>();
          this.assetMap = new HashMap<String, Map<String, Object>>();
          this.serviceMetadataMap = new HashMap<String, ServiceMetadata>();
          this.appConfig = new HashMap<String, String>();
          this.throttleDetailsMap = new HashMap<String, ThrottleDetails>();
     }
	
	/**
	 * Keeps the supplied maps by reference, so changes made through the getters are seen by the
	 * caller too. The remaining maps start empty, and configParamMap stays null.
	 */
	public ApplicationMetadata(final Map<String, Map<String, String>> objFieldMap, 
	          final Map<String, List<TreeNode<String>>> objectSourceMap,
	          final Functions functions, final Map<String, Map<String, String>> operatonMapingsMap, 
	          final HashMap<String, com.solvavo.middleware.registry.vo.Object> objectMap) {
	     
	     this.objFieldMap = objFieldMap;
	     this.objectSourceMap = objectSourceMap;
	     this.functions = functions;
	     this.operatonMapingsMap = operatonMapingsMap;
	     this.objectMap = objectMap;
	     this.assetMap = new HashMap<String, Map<String, Object>>();
	     this.serviceMetadataMap = new HashMap<String, ServiceMetadata>();
	     this.appConfig = new HashMap<String, String>();
	     this.throttleDetailsMap = new HashMap<String, ThrottleDetails>();
	     
	}

	public Map<String, Map<String, String>> getObjFieldMap() {
		return objFieldMap;
	}

	public void setObjFieldMap(final Map<String, Map<String, String>> objFieldMap) {
		this.objFieldMap = objFieldMap;
	}
	
	/**
	 * Returns null for an object that had no field-mappings section, because prepareAppMetadata
	 * stores no empty map for it.
	 */
	public Map<String, String> getFieldMapByObjId(final String objectId) {
		Map<String, String> retMap = objFieldMap.get(objectId);
		return retMap;
	}
	
     public List<TreeNode<String>> getObjectSourceNodeListByObjectId(final String objectId) {
          final List<TreeNode<String>> retObjectSourceNodeList = objectSourceMap.get(objectId);
          return retObjectSourceNodeList;
     }

     public Map<String, List<TreeNode<String>>> getObjectSourceMap() {
          return objectSourceMap;
     }

     /**
      * Replaces objectSourceMap, the map returned by getObjectSourceMap, not the one returned by
      * getObjectMap.
      */
     public void setObjMap(final Map<String, List<TreeNode<String>>> objMap) {
          this.objectSourceMap = objMap;
     }

     public Functions getFunctions() {
          return functions;
     }

     public void setFunctions(final Functions functions) {
          this.functions = functions;
     }

     public Map<String, ConfigParam> getConfigParamMap() {
          return configParamMap;
     }

     public void setConfigParamMap(final Map<String, ConfigParam> configParamList) {
          this.configParamMap = configParamList;
     }

     /**
      * Returns null for an unknown name, and throws if the config map was never set.
      */
     public ConfigParam getConfigParamByParamName(final String paramName) {

          return getConfigParamMap().get(paramName);
     }

     public Map<String, Map<String, String>> getOperatonMapingsMap() {
          return operatonMapingsMap;
     }

     public void setOperatonMapingsMap(final Map<String, Map<String, String>> operatonMapingsMap) {
          this.operatonMapingsMap = operatonMapingsMap;
     }
     
     /**
      * Returns null when the object had no operation mappings section.
      */
     public Map<String,String> getOperatonMapingByObjectId(final String objectId) {
          return operatonMapingsMap.get(objectId);
     }

     public Map<String, com.solvavo.middleware.registry.vo.Object> getObjectMap() {
          return objectMap;
     }

     public AppVersion getApplicationVersion() {
          return applicationVersion;
     }

     public void setApplicationVersion(final AppVersion applicationVersion) {
          this.applicationVersion = applicationVersion;
     }
     
     public Map<String, Map<String, Object>> getAssetMap() {
          return assetMap;
     }

     /**
      * Creates the inner map for a type on first use; a repeated name within a type replaces the
      * earlier value. For example, putAsset("img", "logo", a) followed by putAsset("img", "logo",
      * b) leaves only b.
      */
     public void putAsset(final String assetType, final String assetName, final Object assetValue) {
          if (assetMap.get(assetType) != null) {
               assetMap.get(assetType).put(assetName, assetValue);
          } else {
               final Map<String, Object> assetNameValueMap = new HashMap<String, Object>();
               assetNameValueMap.put(assetName, assetValue);
               assetMap.put(assetType, assetNameValueMap);
          }
     }
     
     public Object getAssetByName(final String assetType, final String assetName) {
          // Returns null for an unknown type, for an unknown name within a known type, and for a
          // name stored with a null value.
          return assetMap.get(assetType) != null ? assetMap.get(assetType).get(assetName) : null;
     }

     public Map<String, String> getAppConfig() {
          return appConfig;
     }
     
     /**
      * Keeps one entry per throttle type; adding the same type again replaces the earlier details.
      */
     public void addThrottleDetails(final String throttleType, final ThrottleDetails throttleDetails) {
          this.throttleDetailsMap.put(throttleType, throttleDetails);
     }

     public ThrottleDetails getThrottleDetails(final String throttleType) {
          return this.throttleDetailsMap.get(throttleType);
     }
     
     
     public Map<String, ServiceMetadata> getServiceMetadataMap() {
          return serviceMetadataMap;
     }
}
