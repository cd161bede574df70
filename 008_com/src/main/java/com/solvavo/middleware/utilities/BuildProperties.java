/*
 * Reads the web application's manifest once through the servlet context and keeps its attributes
 * as string properties for version lookups. The constructor copies the attributes of each named
 * section first and then the main attributes, so a main attribute overwrites a section attribute
 * of the same name. getInstance caches the first instance that builds without error in a static
 * field. If construction throws, it logs the error and returns null, and a later call tries again.
 * The version attribute is passed through a converter before it is stored.
 */
package com.solvavo.middleware.utilities;

import com.wellato.middleware.common.Closer;
import com.wellato.mobilefabric.util.FabricVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BuildProperties {

	private static final Logger LOGGER = LogManager.getLogger(BuildProperties.class);
	private static final String VERSION_LABEL = "Fabric-Version";
	private static final String TEMENOS_VERSION_LABEL = "Temenos-Release-Version";
	protected static final String MANIFEST_FILENAME = "/META-INF/MANIFEST.MF";

	private final Properties buildProperties = new Properties();

	private static BuildProperties instance;

	protected BuildProperties(ServletContext servletContext) throws IOException {
		InputStream in = null;
		try {
			in = servletContext.getResourceAsStream(MANIFEST_FILENAME);
			// With no manifest the properties stay empty, so both getters return null.
			if (in != null) {
				Manifest manifest = new Manifest(in);
				for (Entry<String, Attributes> entry : manifest.getEntries().entrySet()) {
					buildPropertiesFromManifest(entry.getValue().entrySet());
				}
				// Main attributes are copied last, so they take precedence over section attributes
				// with the same name.
				buildPropertiesFromManifest(manifest.getMainAttributes().entrySet());
			}
		} finally {
			Closer.closeQuietly(in);
		}
	}

	public static BuildProperties getInstance(ServletContext servletContext) {
		// Only the first successful call reads its servlet context; later calls return the cached
		// object whatever context they pass.
		if(instance == null) {
			try {
				instance = new BuildProperties(servletContext);
			} catch (Exception e) {
				LOGGER.error("Error occurred while reading build properties file.", e);
			}
		}
		return instance;
	}

	/**
	 * @return the version number of Fabric from 'META-INF/MANIFEST.MF'.
	 */
	public String getBuildVersion() {
		return  buildProperties.getProperty(VERSION_LABEL);
	}

	/**
	 * @return the Temenos Release version from 'META-INF/MANIFEST.MF'
	 */
	public String getTemenosVersion() {
		return buildProperties.getProperty(TEMENOS_VERSION_LABEL);
	}

	public Properties getBuildProperties() {
		// Returns the live Properties object, so changes made by callers are seen by both getters.
		return buildProperties;
	}
	/**
	 * Copies the manifest attributes into the build properties, converting the Fabric version
	 * @param propertiesCollection
	 */
	private void buildPropertiesFromManifest(Set<Entry<Object, Object>> propertiesCollection) {
		for (Entry<Object, Object> entry : propertiesCollection) {
			String manifestKey = entry.getKey().toString();
			String manifestValue = entry.getValue().toString();
			// Only the value under the version label is converted; every other value is stored as
			// its plain string form.
			if(VERSION_LABEL.equals(manifestKey)) {
				manifestValue = FabricVersion.convertFabricVersion(manifestValue);
			}
			buildProperties.put(manifestKey, manifestValue);
		}
	}
}
