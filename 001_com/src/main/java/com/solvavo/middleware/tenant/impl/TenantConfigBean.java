/*
 * Holds one tenant's schema name, identifier, environment properties and throttle details; the
 * schema name and identifier are fixed at construction, while the throttle details can be
 * replaced.
 */
package com.solvavo.middleware.tenant.impl;

import com.solvavo.middleware.throttle.ThrottleDetails;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TenantConfigBean {
	
private  final String schemaName;
private  final String tenantIdentifier;
private   Map<String,ThrottleDetails> throttleDetail;
private  Map<String, String> envProperties = new HashMap<String, String>();

	public TenantConfigBean(String tenantIdentifier,String schemaName,Map<String, String> envProperties){
		this.schemaName = schemaName;
		this.tenantIdentifier = tenantIdentifier;
		// Stores the caller's map itself, not a copy, replacing the field's initial HashMap.
		this.envProperties = envProperties;
		// Starts with an empty concurrent map; setThrottleDetail can swap in a map of any type.
		this.throttleDetail = new ConcurrentHashMap<String,ThrottleDetails>();
	}

	public String getEnvProperty(String key){
		
		// Returns null when the key is absent.
		return envProperties.get(key);
		
		
	}
	public void setThrottleDetail(Map<String,ThrottleDetails> throttleDetail){
		this.throttleDetail = throttleDetail;
	}
	
	public Map<String,ThrottleDetails> getThrottleDetail(){
		return this.throttleDetail ;
		
		
	}

	public  String getSchemaName() {
		return schemaName;
	}

	public  String getTenantIdentifier() {
		return tenantIdentifier;
	}

}
