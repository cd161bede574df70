/*
 * Application metadata that also holds storage entity metadata keyed by object id, passed in when
 * it is built.
 */
package com.solvavo.middleware.registry.impl;

import com.solvavo.middleware.connectors.dataadapter.StorageEntityMetadata;
import com.solvavo.middleware.registry.AppCache;

import java.util.Map;

public class StorageApplicationMetadata extends ApplicationMetadata {
    private final Map<String, StorageEntityMetadata> storageTableMetadata; 
    
    public StorageApplicationMetadata(AppCache appCache, Map<String, StorageEntityMetadata> tableMetaMap) {
        super(appCache);
        this.storageTableMetadata = tableMetaMap; 
    }

    public StorageEntityMetadata getStorageTableMetadata(String objectId) {
        // A null map passed to the constructor is allowed here and gives null for every objectId.
        return storageTableMetadata != null ?storageTableMetadata.get(objectId) : null; 
    }
}
