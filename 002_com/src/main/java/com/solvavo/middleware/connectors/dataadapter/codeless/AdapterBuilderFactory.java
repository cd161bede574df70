/*
 * Chooses the builder for a service. It returns a CodelessAdapterBuilder when
 * DataAdapterUtil.isCodeless accepts the asset and service, and a CodeBasedAdapterBuilder
 * otherwise.
 */
package com.solvavo.middleware.connectors.dataadapter.codeless;

import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ServiceMetadata;

import java.util.Map;

public final class AdapterBuilderFactory {

	public static AbstractAdapterBuilder getAdapter(Map<String, Object> assetMap, ServiceMetadata serviceMetadata, AppCache appCache) throws MiddlewareException {
		AbstractAdapterBuilder abstractAdapterBuilder = DataAdapterUtil.isCodeless(assetMap, serviceMetadata, appCache) ? new CodelessAdapterBuilder() : new CodeBasedAdapterBuilder();
		// Only the asset map, service metadata and app cache are set here; the caller must supply
		// the class loader and the other inputs before build.
		return abstractAdapterBuilder.withAssetMap(assetMap).withServiceMetadata(serviceMetadata).withKonyAppCache(appCache);

	}

	private AdapterBuilderFactory() {

	}


}
