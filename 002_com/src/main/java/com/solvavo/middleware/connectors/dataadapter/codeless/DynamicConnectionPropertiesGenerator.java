/*
 * Builds a connection property map for custom adapters from a zipped asset. Subclasses form a
 * fixed chain of generators, and each one decides through supportsGeneration whether it applies.
 * The fluent with-methods return the concrete subclass type, and each subclass passes the same
 * metadata and both asset maps to the next generator. prepareDynamicConnectionProperties finds the
 * asset's bytes and parses the zip, then resolves each declared connection property to a
 * configured or default value.
 */
package com.solvavo.middleware.connectors.dataadapter.codeless;

import com.wellato.adapter.DataAdapterFactory;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.ConnectionPropertyDescriptor;
import com.wellato.dataadapter.annotations.adapter.ConnectionPropertyContainer;
import com.wellato.dataadapter.annotations.adapter.DefaultAdapterInvocationProperties;
import com.wellato.dataadapter.annotations.utilities.AdapterUtil;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.registry.impl.ServiceMetadata;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class DynamicConnectionPropertiesGenerator<T extends DynamicConnectionPropertiesGenerator<T>> {

    private static final Logger LOGGER = Logger.getLogger(DynamicConnectionPropertiesGenerator.class);
    private ServiceMetadata serviceMetadata;
    /**
     * Asset contents keyed by asset name; values must be byte arrays, since
     * prepareDynamicConnectionProperties casts them.
     */
    private Map<String, Object> assetMap;
    private Map<String, Object> sharedAssetMap;
    public static final String ZIP = "zip";

    public T withServiceMetadata(ServiceMetadata servMetadata) {
	this.serviceMetadata = servMetadata;
	return genericThis();
    }

    public T withAssetMap(Map<String, Object> assetMap) {
	this.assetMap = assetMap;
	return genericThis();
    }

    public T withSharedAssetMap(Map<String, Object> sharedAssetMap) {
	this.sharedAssetMap = sharedAssetMap;
	return genericThis();
    }

    public Map<String, Object> getAssetMap() {
	return assetMap;
    }
    
    public Map<String, Object> getSharedAssetMap() {
	return sharedAssetMap;
    }

    public ServiceMetadata getServiceMetadata() {
	return serviceMetadata;
    }

    /**
     * Unchecked cast to T; it holds because each shown subclass names itself as T.
     */
    private T genericThis() {
	return (T) this;
    }

    /**
     * Returns whether provided configuration supports this specific dynamic
     * configuration properties generation
     * 
     * @return returns true if property generation is applicable to provided
     *         configuration
     */
    public abstract boolean supportsGeneration();

    /**
     * Returns dynamic connection properties as map if applicable
     * 
     * @return returns newly generated dynamic connection properties
     * @throws DataAdapterException
     *             if specified input stream is not valid or if property value
     *             generated is not valid
     */
    public abstract Map<String, Object> generate() throws DataAdapterException;

    /**
     * returns next generator, If no more generator present null should be
     * returned, Returning current object will cause infinite loop of
     * generateion.
     * 
     * @return Returns next generator or null.
     */
    public abstract DynamicConnectionPropertiesGenerator<?> nextGenerator();

    /**
     * True only when the configured adaptertype equals the CUSTOM type name, ignoring case; a
     * missing or empty value gives false.
     */
    protected boolean isCustomAdapter() {
	String adapterType = DataAdapterUtil.getConfigParam(serviceMetadata, "adaptertype");
	return StringUtils.isNotEmpty(adapterType)
		&& adapterType.equalsIgnoreCase(DataAdapterFactory.DataAdapterType.CUSTOM.toString());
    }

    /**
     * Missing or empty basepackage configuration never matches; otherwise the comparison ignores
     * case.
     */
    protected boolean basePackageMatches(String match) {
	String basePackage = DataAdapterUtil.getConfigParam(serviceMetadata, "basepackage");
	return StringUtils.isNotEmpty(basePackage) && basePackage.equalsIgnoreCase(match);
    }

    /**
     * assetKey names the configuration parameter that holds the asset file name, not the asset
     * itself.
     */
    protected Map<String, Object> prepareDynamicConnectionProperties(String assetKey) throws DataAdapterException {
	try {
	    String assetName = DataAdapterUtil.getConfigParam(serviceMetadata, assetKey);
	    InputStream stream = null;
	    // The per-service map wins, so a name present in both maps resolves to assetMap's bytes.
	    if (assetMap != null && assetMap.containsKey(assetName)) {
		stream = new ByteArrayInputStream((byte[]) assetMap.get(assetName));
	    } else if(sharedAssetMap != null && sharedAssetMap.containsKey(assetName)) {
	    	stream = new ByteArrayInputStream((byte[]) sharedAssetMap.get(assetName));
	    }
	    // Only zip names are parsed, and isExtension compares case-sensitively, so "api.ZIP" falls
	    // through to an empty map.
	    if (FilenameUtils.isExtension(assetName, ZIP)) {
		DefaultAdapterInvocationProperties invocationProperties = AdapterUtil
			.prepareAdapterProperties(new ZipInputStream(stream));
		return prepareConnectionProperties(invocationProperties);
	    }
	} catch (DataAdapterException | IOException ex) {
	    LOGGER.error("Error occured while preparing dynamic connection properties", ex);
	    throw new DataAdapterException("Error occured while preparing dynamic connection properties :" + ex.getMessage(), ex);
	}
	// Reached for non-zip asset names: callers get an empty, mutable map rather than null.
	return new HashMap<>();
    }

    /**
     * The insertion-ordered map keeps entries in the order of the connection property descriptors.
     */
    private Map<String, Object> prepareConnectionProperties(DefaultAdapterInvocationProperties invocationProperties) {
	Map<String, Object> dynamicConnProperties = new LinkedHashMap<>();
	if (invocationProperties == null) {
	    return dynamicConnProperties;
	}
	ConnectionPropertyContainer connPropertyContainer = invocationProperties.getConnectionManager();
	if (connPropertyContainer != null && connPropertyContainer.getConnectionProperties() != null) {
	    for (ConnectionPropertyDescriptor property : connPropertyContainer.getConnectionProperties()) {
		String value = DataAdapterUtil.getConfigParam(serviceMetadata, property.getName());
		// An empty configured value counts as absent: with no config for "timeout" and default
		// "30", the entry becomes timeout=30.
		value = StringUtils.defaultIfEmpty(value, property.getDefaultValue());
		// A property with neither a configured value nor a default is left out instead of stored
		// as null.
		if (value != null) {
		    dynamicConnProperties.put(property.getName(), value);
		}
	    }
	}
	return dynamicConnProperties;
    }

}
