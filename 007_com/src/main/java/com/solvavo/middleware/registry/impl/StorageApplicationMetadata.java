package com.solvavo.middleware.registry.impl;

import com.wellato.adapter.criteria.TreeNode;
import com.wellato.mapper.registry.vo.Functions;
import com.solvavo.middleware.connectors.dataadapter.StorageEntityMetadata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageApplicationMetadata extends ApplicationMetadata {

	/**
	 * Stays null when the object-metadata constructor is used, and lookups then return null.
	 */
	private Map<String, StorageEntityMetadata> storageTableMetadata = null;
	public StorageApplicationMetadata(Map<String, StorageEntityMetadata> tableMetaMap) {
		// The given map is kept, not copied, so later changes to it show through.
		this.storageTableMetadata = tableMetaMap;
	}
	/**
	 * This constructor is used to initialize the actual metadata for the 
	 * application
	 * 
	 * @param objFieldMap The Object to Property Map for the app object metadata
	 * @param objectSourceMap The Object to Source Map for the app object metadata
	 * @param functions The app functions metadata object
	 * @param operatonMapingsMap The operation mappings for the app object metadata
	 * @param objectMap The Object Map for the app object metadata 
	 */
	public StorageApplicationMetadata(Map<String, Map<String, String>> objFieldMap,
			Map<String, List<TreeNode<String>>> objectSourceMap, Functions functions,
			Map<String, Map<String, String>> operatonMapingsMap,
			HashMap<String, com.solvavo.middleware.registry.vo.Object> objectMap) {
		super(objFieldMap, objectSourceMap, functions, operatonMapingsMap, objectMap);
	}
	public StorageEntityMetadata getStorageTableMetadata(String objectId) { 
		// Returns null both when no storage map is set and when the object ID has no entry.
		return (storageTableMetadata !=null) ? storageTableMetadata.get(objectId) : null;
	}

}
