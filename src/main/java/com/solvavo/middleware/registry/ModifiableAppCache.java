package com.solvavo.middleware.registry;

import java.sql.Timestamp;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.processors.ServiceProcessorInfo;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

/**
 * The writable side of an {@link AppCache}, used by the code that loads apps, diff results, assets
 * and processor metadata into the cache (timer cache updates, asset managers and observers).
 */
public interface ModifiableAppCache extends AppCache {

    void addAppMetadata(AppVersion appVersion, ApplicationMetadata appMetadata);

    void putAppDiffResult(AppVersion appVersion, Timestamp createdTimestamp, String metadataResponse);

    void putTimestamp(AppVersion appVersion, Timestamp timestamp);

    void putSharedAsset(String assetType, String assetName, Object assetValue);

    void addProcessorMetadata(AppVersion appVersion, ServiceProcessorInfo metadata);

    void removeProcessorMetadata(AppVersion appVersion);
}
