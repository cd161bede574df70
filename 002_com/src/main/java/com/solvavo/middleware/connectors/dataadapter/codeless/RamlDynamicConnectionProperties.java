/*
 * Generates connection properties for custom adapters based in com.wellato.adapter.raml, using the
 * asset named by the ramlStream parameter. Only zip-named assets are parsed, so any other name
 * yields an empty map. Its successor is the Swagger generator, which gets the same metadata and
 * maps.
 */
package com.solvavo.middleware.connectors.dataadapter.codeless;

import com.wellato.adapter.exception.DataAdapterException;

import java.util.Map;

public class RamlDynamicConnectionProperties extends DynamicConnectionPropertiesGenerator<RamlDynamicConnectionProperties> {
    @Override
    public boolean supportsGeneration() {
	return isCustomAdapter() && basePackageMatches("com.wellato.adapter.raml");
    }

    @Override
    public Map<String, Object> generate() throws DataAdapterException {
	return prepareDynamicConnectionProperties("ramlStream");
    }

    @Override
    public DynamicConnectionPropertiesGenerator<?> nextGenerator() {
	return new SwaggerDynamicConnectionProperties() //
		.withServiceMetadata(getServiceMetadata()) //
		.withAssetMap(getAssetMap()) //
		.withSharedAssetMap(getSharedAssetMap());
    }

}
