/*
 * Generates connection properties for custom adapters based in com.wellato.adapter.swagger from
 * the asset named by zipName. It is the last generator: nextGenerator returns null, which ends the
 * chain here.
 */
package com.solvavo.middleware.connectors.dataadapter.codeless;

import com.wellato.adapter.exception.DataAdapterException;

import java.util.Map;

public class SwaggerDynamicConnectionProperties extends DynamicConnectionPropertiesGenerator<SwaggerDynamicConnectionProperties> {

    @Override
    public boolean supportsGeneration() {
	return isCustomAdapter() && basePackageMatches("com.wellato.adapter.swagger");
    }
    
    @Override
    public Map<String, Object> generate() throws DataAdapterException {
	return prepareDynamicConnectionProperties("zipName");
    }

    @Override
    public DynamicConnectionPropertiesGenerator<?> nextGenerator() {
	return null;
    }
}
