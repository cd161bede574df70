/*
 * Generates connection properties for custom adapters whose base package is
 * com.wellato.integration, using the asset named by the zipName parameter. Its successor is a RAML
 * generator that gets the same metadata and asset maps.
 */
package com.solvavo.middleware.connectors.dataadapter.codeless;

import com.wellato.adapter.exception.DataAdapterException;

import java.util.Map;

public class MFAppDynamicConnectionProperties extends DynamicConnectionPropertiesGenerator<MFAppDynamicConnectionProperties> {
    @Override
    public boolean supportsGeneration() {
	return isCustomAdapter() && basePackageMatches("com.wellato.integration");
    }

    @Override
    public Map<String, Object> generate() throws DataAdapterException {
	return prepareDynamicConnectionProperties("zipName");
    }

    @Override
    public DynamicConnectionPropertiesGenerator<?> nextGenerator() {
	return new RamlDynamicConnectionProperties() //
		.withServiceMetadata(getServiceMetadata()) //
		.withAssetMap(getAssetMap()) //
		.withSharedAssetMap(getSharedAssetMap());
    }
}
