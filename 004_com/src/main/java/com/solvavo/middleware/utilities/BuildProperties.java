/*
 * Loads the web application's manifest into a Properties object and shares it through a lazily
 * created single instance. Attributes from every named manifest section are copied first and the
 * main attributes last, so a main attribute overwrites a section attribute with the same name. The
 * Fabric-Version value is passed through FabricVersion.convertFabricVersion before it is stored;
 * every other value is stored as its text.
 */
package com.solvavo.middleware.utilities;

import com.wellato.middleware.common.Closer;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.util.FabricVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;

public class BuildProperties {

    private static final Logger LOGGER = Logger.getLogger(BuildProperties.class);

    private static final String VERSION_LABEL = "Fabric-Version";  // Custom attribute in manifest file for MF build version.
    private static final String TEMENOS_VERSION_LABEL = "Temenos-Release-Version"; 
    protected static final String MANIFEST_FILENAME = "/META-INF/MANIFEST.MF";

    private final Properties buildProperties = new Properties();

    private static BuildProperties instance;

    /**
     * A missing manifest resource leaves the properties empty rather than failing, and the stream
     * is closed quietly even when manifest parsing throws.
     */
    protected BuildProperties(final ServletContext servletContext) throws IOException {
        InputStream in = null;
        try {
            in = servletContext.getResourceAsStream(MANIFEST_FILENAME);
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
     * The context is used only on the first successful call; later calls return the cached
     * instance and ignore their argument. When construction fails, the error is logged, null is
     * returned, and the next call retries because instance is still null.
     */
    public static BuildProperties getInstance(final ServletContext servletContext) {
        if (instance == null) {
            try {
                instance = new BuildProperties(servletContext);
            } catch (Exception e) {
                LOGGER.E().errorLog(Logger.T, "Error occurred while reading build properties file.", e);
            }
        }
        return instance;
    }

    /**
     * Returns null when the manifest has no such attribute or could not be read.
     */
    public String getBuildVersion() {
        return buildProperties.getProperty(VERSION_LABEL);
    }
    
    public String getTemenosVersion() {
        return buildProperties.getProperty(TEMENOS_VERSION_LABEL);
    }

    /**
     * Returns the live Properties object, so any change a caller makes is seen by every other user
     * of the instance.
     */
    public Properties getBuildProperties() {
        return buildProperties;
    }

    private void buildPropertiesFromManifest(Set<Map.Entry<Object, Object>> propertiesCollection) {
        for (Map.Entry<Object, Object> entry : propertiesCollection) {
            // Manifest keys are Attributes.Name objects, and toString yields the header name, so
            // lookups by label text match.
            String manifestKey = entry.getKey().toString();
            String manifestValue = entry.getValue().toString();
            if (VERSION_LABEL.equals(manifestKey))
                manifestValue = FabricVersion.convertFabricVersion(manifestValue);
            buildProperties.put(manifestKey, manifestValue);
        }
    }
}
