/*
 * Holds one native app channel's details, bound from JSON by Gson through the SerializedName keys,
 * with plain getters and setters for each field. EasUtils.getBundleId deserializes a FabricApp,
 * takes the first of these channels, and calls getSystemProperty with "bundleId" to pull one value
 * out of the raw System_Properties text.
 */
package com.solvavo.eas.meta.json.modal;

import com.google.gson.annotations.SerializedName;
import com.solvavo.middleware.utilities.JsonUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class NativeAppChannelsInfo {

	@SerializedName("System_ChannelId")
	private String systemChannelId;
	
	@SerializedName("System_ChannelAppDescription")
	private String systemChannelAppDescription;
	
	@SerializedName("System_FabricAppName")
	private String systemFabricAppName;

	@SerializedName("System_ChannelName")
	private String systemChannelName;
	
	@SerializedName("System_AppVersion")
	private String systemAppVersion;
	
	@SerializedName("relativepath")
	private String relativepath;
	
	/**
	 * Kept as the raw JSON text of a properties object rather than a map, so getSystemProperty
	 * parses it again on each call.
	 */
	@SerializedName("System_Properties")
	private String systemProperties;

	public String getSystemChannelId() {
		return systemChannelId;
	}

	public void setSystemChannelId(String systemChannelId) {
		this.systemChannelId = systemChannelId;
	}

	public String getSystemChannelAppDescription() {
		return systemChannelAppDescription;
	}

	public void setSystemChannelAppDescription(String systemChannelAppDescription) {
		this.systemChannelAppDescription = systemChannelAppDescription;
	}

	public String getSystemFabricAppName() {
		return systemFabricAppName;
	}

	public void setSystemFabricAppName(String systemFabricAppName) {
		this.systemFabricAppName = systemFabricAppName;
	}

	public String getSystemChannelName() {
		return systemChannelName;
	}

	public void setSystemChannelName(String systemChannelName) {
		this.systemChannelName = systemChannelName;
	}

	public String getSystemAppVersion() {
		return systemAppVersion;
	}

	public void setSystemAppVersion(String systemAppVersion) {
		this.systemAppVersion = systemAppVersion;
	}
	public String getRelativepath() {
		return relativepath;
	}

	public void setRelativepath(String relativepath) {
		this.relativepath = relativepath;
	}

	public String getSystemProperties() {
		return systemProperties;
	}

	public void setSystemProperties(String systemProperties) {
		this.systemProperties = systemProperties;
	}
    
	/**
	 * Repeated lookups each reparse the whole properties text, so callers needing several keys pay
	 * one parse per key.
	 */
	public String getSystemProperty(String propertyKey) {
		// StringUtils.isEmpty is true for both null and "", so a response without
		// System_Properties yields null without reaching the JSON parser.
		if(StringUtils.isEmpty(systemProperties) ) {
			return null;
		}
		Map<String, String> propertiesMap = JsonUtil.jsonToMap(systemProperties);		
		// This throws ClassCastException if the stored value is not a string, such as a number
		// or a nested object.
		return propertiesMap.get(propertyKey);
	}

}
