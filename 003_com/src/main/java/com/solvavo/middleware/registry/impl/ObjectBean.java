/*
 * Serializable holder for one object's id, optional action, ObjectDto and a map of metadata beans
 * keyed by MetadataKey. Either constructor gives a new ObjectDto and an empty map, so neither
 * starts out null.
 */
package com.solvavo.middleware.registry.impl;

import com.solvavo.middleware.objservices.metadata.ObjectDto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ObjectBean implements Serializable {

	/**
	 * The Constant serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;

	private String action;
	private String objectId;
	private ObjectDto objectDto;
	private Map<MetadataKey, ObjectMetadataBean<?>> objectMetadataMap;

	public ObjectBean(String objectId) {
		this.objectId = objectId;
		// This constructor builds the ObjectDto with an empty action while the action field stays
		// null.
		this.objectDto = new ObjectDto("");
		// Linked, so the metadata entries come back in the order they were put in.
		this.objectMetadataMap = new LinkedHashMap<>();
	}

	public ObjectBean(String action, String objectId) {
		this.action = action;
		this.objectId = objectId;
		this.objectDto = new ObjectDto(action);
		this.objectMetadataMap = new LinkedHashMap<>();
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public ObjectDto getObjectDto() {
		return objectDto;
	}

	public void setObjectDto(ObjectDto objectDto) {
		this.objectDto = objectDto;
	}

	public Map<MetadataKey, ObjectMetadataBean<?>> getObjectMetadataMap() {
		return objectMetadataMap;
	}

	/**
	 * Replaces the map reference the getter returns; the name says list, but it takes a map.
	 */
	public void setObjectMetadataList(Map<MetadataKey, ObjectMetadataBean<?>> objectMetadata) {
		this.objectMetadataMap = objectMetadata;
	}

}
