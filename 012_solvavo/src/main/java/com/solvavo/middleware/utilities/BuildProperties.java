package com.solvavo.middleware.utilities;

import com.wellato.mobilefabric.util.FabricVersion;
import com.solvavo.middleware.common.Closer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public final class BuildProperties {

	private static final String VERSION_LABEL = "Fabric-Version";
	protected static final String MANIFEST_FILENAME = "/META-INF/MANIFEST.MF";

	private final Properties buildProperties = new Properties();
	private static BuildProperties instance = null;

	private static final Logger LOGGER = Logger.getLogger(BuildProperties.class);

	/**
	 * Private Constructor to avoid instantiation
	 */
	private BuildProperties() {
	}

	/**
	 * Constructor that retrieve the build properties
	 * 
	 * @param servletContext
	 *            servletContext of the application
	 * @throws IOException
	 *             when the loading manifest file fails
	 */
	private BuildProperties(ServletContext servletContext) throws IOException {
		InputStream in = null;
		try {
			in = servletContext.getResourceAsStream(MANIFEST_FILENAME);
			// A missing manifest is not an error: the properties stay empty and the build version
			// is null.
			if (in != null) {
				Manifest manifest = new Manifest(in);
				// Per-entry sections are copied first and main attributes last, so a main
				// attribute overwrites a same-named entry attribute.
				for (Map.Entry<String, Attributes> entry : manifest.getEntries().entrySet()) {
					buildPropertiesFromManifest(manifest, entry.getValue().entrySet());
				}
				buildPropertiesFromManifest(manifest, manifest.getMainAttributes().entrySet());
			}
		} finally {
			Closer.closeQuietly(in);
		}
	}

	/**
	 * Method that returns the instance of BuildProperty class
	 * 
	 * @param servletContext
	 *            servletContext of the application
	 * @return the build properties instance, or null if loading failed
	 */
	public static BuildProperties getInstance(ServletContext servletContext) {
		// Lazy and unsynchronized: concurrent first calls may each build an instance. If loading
		// fails, null is returned and a later call tries again.
		if (instance == null) {
			try {
				instance = new BuildProperties(servletContext);
			} catch (Exception e) {
				LOGGER.error("Error occured while reading build properties file.", e);
			}
		}
		return instance;
	}

	/**
	 * Method to get build version
	 * 
	 * @return build version
	 */
	public String getBuildVersion() {
		return buildProperties.getProperty(VERSION_LABEL);
	}

	/**
	 * Method to getBuildProperties
	 * 
	 * @return buildProperties
	 */
	public Properties getBuildProperties() {
		return buildProperties;
	}

	/**
	 * Method to copy the manifest attributes into the build properties
	 * 
	 * @param manifest
	 *            the manifest file
	 * @param propertiesCollection
	 *            the collection of properties
	 */
	private void buildPropertiesFromManifest(Manifest manifest, Set<Map.Entry<Object, Object>> propertiesCollection) {
		for (Map.Entry<Object, Object> entry : propertiesCollection) {
			String manifestKey = entry.getKey().toString();
			String manifestValue = entry.getValue().toString();
			if (VERSION_LABEL.equals(manifestKey)) {
				// Only the version value is passed through FabricVersion; all other attributes are
				// stored as read.
				manifestValue = FabricVersion.convertFabricVersion(manifestValue);
			}
			buildProperties.put(manifestKey, manifestValue);
		}
	}
}
