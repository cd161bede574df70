/*
 * Holds the loaded metadata of one application version: field maps, operation mappings and source
 * trees keyed by object id, object and object group definitions, config params, assets,
 * ServiceMetadata for each service, and throttle details. Most members are plain accessors over
 * maps the constructor creates empty. The getters return those maps themselves, so a loader can
 * fill them in place or replace them through the setters. ServiceMetadata instances hold a
 * reference back to this class and read functions, field maps, source trees and config params
 * through it.
 */
package com.solvavo.middleware.registry.impl;

import com.wellato.adapter.criteria.TreeNode;
import com.wellato.mapper.registry.vo.Functions;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.ParentChildType;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Objectgroup;
import com.solvavo.middleware.registry.vo.Operationmapping;
import com.solvavo.middleware.throttle.ThrottleDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationMetadata {
	private AppCache appCache = null;
	private AppVersion applicationVersion = null;
	/**
	 * Maps keyed by object id (objFieldMap, operatonMapingsMap, objectSourceMap) are read by the
	 * ...ByObjectId getters. An unknown id returns null, not an empty map.
	 */
	private Map<String, Map<String, String>> objFieldMap;
	private Map<String, Map<String, Operationmapping>> operatonMapingsMap;
	private Map<String, java.util.List<TreeNode<String>>> objectSourceMap;
	/**
	 * The LinkedHashMap keeps object metadata in the order it was added. A replacement map passed
	 * to setObjectMap need not keep any order.
	 */
	private Map<String, ObjectMetadata> objectMap;
	private List<String> objectNames;
	/**
	 * This is the only map the constructor leaves null, so getConfigParamByParamName throws
	 * NullPointerException until setConfigParamMap has been called.
	 */
	private Map<String, ConfigParam> configParamMap;
	private Functions functions = null;
	private Map<String, Objectgroup> objectGroupMap;
	private Map<String,Map<String,Object>> assetMap;
	private Map<String, ServiceMetadata> serviceMetadataMap;
	private Map<String, String> appConfig;
	/**
	 * Unlike the other maps here, this is a ConcurrentHashMap, which rejects null keys and values.
	 * So addThrottleDetails with a null type or null details throws NullPointerException.
	 */
	private Map<String,ThrottleDetails> throttleDetailsMap;

	// parentChildType lists keyed by child object name
	private Map<String, List<ParentChildType>> parentChildListByChildObjectname;

	/**
	 * appCache can be set only through this constructor and has no setter. applicationVersion
	 * stays null until setApplicationVersion is called, which ServiceMetadata checks before
	 * reading the app id or version.
	 */
	public ApplicationMetadata(AppCache appCache) {
		this.appCache = appCache;
		this.objFieldMap = new HashMap<String, Map<String, String>>();
		this.objectSourceMap = new HashMap<String, java.util.List<TreeNode<String>>>();
		this.functions = new Functions();
		this.operatonMapingsMap = new HashMap<String, Map<String, Operationmapping>>();
		this.objectMap = new LinkedHashMap<String, ObjectMetadata>();
		this.objectNames = new ArrayList<String>();
		this.objectGroupMap = new HashMap<String, Objectgroup>();
		this.assetMap = new HashMap<String, Map<String, Object>>();
		this.serviceMetadataMap = new HashMap<String, ServiceMetadata>();
		this.appConfig = new HashMap<String, String>();
		this.throttleDetailsMap = new ConcurrentHashMap<String, ThrottleDetails>();
		this.parentChildListByChildObjectname = new HashMap<String, List<ParentChildType>>();
	}

	public AppCache getAppCache() {
		return appCache;
	}

	public Map<String, Map<String, String>> getObjFieldMap() {
		return objFieldMap;
	}

	public void setObjFieldMap(Map<String, Map<String, String>> objFieldMap) {
		this.objFieldMap = objFieldMap;
	}

	public Map<String, String> getFieldMapByObjId(String objectId) {
		return objFieldMap.get(objectId);
	}

	public java.util.List<TreeNode<String>> getObjectSourceNodeListByObjectId(
			String objectId) {
		return objectSourceMap.get(objectId);
	}

	public Map<String, java.util.List<TreeNode<String>>> getObjectSourceMap() {
		return objectSourceMap;
	}

	public void setObjectSourceMap(
			Map<String, java.util.List<TreeNode<String>>> objMap) {
		this.objectSourceMap = objMap;
	}

	public Functions getFunctions() {
		return functions;
	}

	public void setFunctions(Functions functions) {
		this.functions = functions;
	}

	public Map<String, ConfigParam> getConfigParamMap() {
		return configParamMap;
	}

	public void setConfigParamMap(Map<String, ConfigParam> configParamList) {
		this.configParamMap = configParamList;
	}
	public ConfigParam getConfigParamByParamName(String paramName) {
		return (ConfigParam) getConfigParamMap().get(paramName);
	}

	public Map<String, Map<String, Operationmapping>> getOperatonMapingsMap() {
		return operatonMapingsMap;
	}

	public void setOperatonMapingsMap(
			Map<String, Map<String, Operationmapping>> operatonMapingsMap) {
		this.operatonMapingsMap = operatonMapingsMap;
	}

	public Map<String, Operationmapping> getOperatonMapingByObjectId(
			String objectId) {
		return operatonMapingsMap.get(objectId);
	}

	public ObjectMetadata getObjectMetadata(String objectName) {
		return objectMap.get(objectName);
	}

	public void setObjectMap(Map<String, ObjectMetadata> objectMap) {
		this.objectMap = objectMap;
	}

	public AppVersion getApplicationVersion() {
		return applicationVersion;
	}

	public void setApplicationVersion(AppVersion applicationVersion) {
		this.applicationVersion = applicationVersion;
	}
	public Map<String, Map<String, Object>> getAssetMap(){
		return assetMap;
	}
	/**
	 * Uses the same type-then-name grouping as the shared assets in AbstractAppCache, but scoped
	 * to this application version. The first asset of a type creates the inner map, and a repeated
	 * name overwrites the earlier value.
	 */
	public void putAsset(String assetType, String assetName, Object assetValue) {
		if (assetMap.get(assetType) != null) {
			// already this asset type exist in map
			assetMap.get(assetType).put(assetName, assetValue);
		}
		else {
			Map<String, Object> assetNameValueMap = new HashMap<String, Object>(); 
			assetNameValueMap.put(assetName, assetValue);
			assetMap.put(assetType, assetNameValueMap);
		}
	}

	/**
	 * Returns null both when the type is unknown and when a known type has no asset under that
	 * name.
	 */
	public Object getAssetByName(String assetType, String assetName) {
		return assetMap.get(assetType) != null?assetMap.get(assetType).get(assetName):null;
	}
	
	public Map<String, Objectgroup> getObjectGroupMap() {
		return objectGroupMap;
	}

	public void setObjectGroupMap(Map<String, Objectgroup> objectGroupMap) {
		this.objectGroupMap = objectGroupMap;
	}

	/**
	 * @return the appConfig
	 */
	public Map<String, String> getAppConfig() {
		return appConfig;
	}
	public void addThrottleDetails(String throttleType,ThrottleDetails throttleDetails) {
		throttleDetailsMap.put(throttleType, throttleDetails);
	}
	public ThrottleDetails getThrottleDetails(String throttleType) {
		return throttleDetailsMap.get(throttleType);
	}
	/**
	 * @return the throttleDetailsMap
	 */
	public Map<String, ThrottleDetails> getThrottleDetailsMap() {
		return throttleDetailsMap;
	}
	
	public ServiceMetadata getServiceMetadata(String serviceId) {
		return serviceMetadataMap.get(serviceId);
	}

	/**
	 * This key set is a view backed by serviceMetadataMap. Services added later through
	 * addServiceMetadata appear in it, and removing a name from it removes that service's
	 * metadata.
	 */
	public Set<String> getServiceNames() {
		return serviceMetadataMap.keySet();
	}

	/**
	 * 
	 * @return the objectNames
	 */
	public List<String> getObjectNames() {
		// Returns the list the constructor created empty, not a copy, so changes made through the
		// result are kept here.
		return objectNames;
	}

	/**
	 * 
	 * @return the objectMap
	 */
	Map<String, ObjectMetadata> getObjectMap() {
		// This getter is package-private, unlike getObjectMetadata, so code outside this package
		// can look objects up only by name.
		return objectMap;
	}
	
	/**
	 * Add ServiceMetadata for serviceId into Map
	 * @param serviceId
	 * @param serviceMetadata
	 */
	public void addServiceMetadata(String serviceId, ServiceMetadata serviceMetadata) {
		// A second call with the same serviceId replaces the earlier metadata.
		serviceMetadataMap.put(serviceId, serviceMetadata);
	}
	
	/**
	 * 
	 * @return the serviceMetadata Map
	 */
	Map<String, ServiceMetadata> getServiceMetadataMap() {
		return serviceMetadataMap;
	}

	public Map<String, List<ParentChildType>> getParentChildListByChildObjectname() {
		return parentChildListByChildObjectname;
	}

	public void setParentChildListByChildObjectname(Map<String, List<ParentChildType>> parentChildListByChildObjectname) {
		this.parentChildListByChildObjectname = parentChildListByChildObjectname;
	}
	

}
