/*
 * Loads the web application's MANIFEST.MF once into a Properties object held by a lazily created
 * instance. Attributes from the named sections are loaded first and the main attributes after
 * them, so a key present in both takes the main value. The Fabric-Version value is converted
 * through FabricVersion before it is stored, and getBuildVersion returns that converted value.
 */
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class BuildProperties {

  private static final String VERSION_LABEL = "Fabric-Version";
  protected static final String MANIFEST_FILENAME = "/META-INF/MANIFEST.MF";
  private final Properties buildProperties = new Properties();
  /**
   * Set on the first successful getInstance; later calls ignore the ServletContext they are given.
   */
  private static BuildProperties instance = null;

  private static final Logger LOGGER = LogManager.getLogger(BuildProperties.class);

  private BuildProperties(ServletContext servletContext) throws IOException {
    InputStream in = null;
    try {
      in = servletContext.getResourceAsStream(MANIFEST_FILENAME);
      // Without a manifest the properties simply stay empty, and getBuildVersion returns null.
      if (in != null) {
        Manifest manifest = new Manifest(in);
        for (Map.Entry<String, Attributes> entry : manifest.getEntries().entrySet()) {
          buildPropertiesFromManifest(entry.getValue().entrySet());
        }
        buildPropertiesFromManifest(manifest.getMainAttributes().entrySet());
      }
    } finally {
      Closer.closeQuietly(in);
    }
  }

  /**
   * If reading fails, the error is logged and null is returned; because instance stays null, the
   * next call tries again.
   */
  public static BuildProperties getInstance(ServletContext servletContext) {
    if (instance == null) {
      try {
        instance = new BuildProperties(servletContext);
      } catch (Exception e) {
        LOGGER.error("Error occurred while reading build properties file.", e);
      }
    }
    return instance;
  }

  public String getBuildVersion() {
    return buildProperties.getProperty(VERSION_LABEL);
  }

  /**
   * Returns the held Properties object itself, so changes made by a caller are seen by every
   * caller.
   */
  public Properties getBuildProperties() {
    return buildProperties;
  }

  private void buildPropertiesFromManifest(Set<Map.Entry<Object, Object>> propertiesCollection) {
    for (Map.Entry<Object, Object> entry : propertiesCollection) {
      String manifestKey = entry.getKey().toString();
      String manifestValue = entry.getValue().toString();
      if (VERSION_LABEL.equals(manifestKey)) {
        manifestValue = FabricVersion.convertFabricVersion(manifestValue);
      }
      buildProperties.put(manifestKey, manifestValue);
    }

  }
}
