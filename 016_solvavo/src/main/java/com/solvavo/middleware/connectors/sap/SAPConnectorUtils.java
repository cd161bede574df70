/*
 * Loads SAP connection property files into a static map keyed by file name and registers a
 * destination provider with the SAP JCo destination manager. In server mode it reads filtered
 * files from the app registry directory. In command-line mode it reads every entry of the
 * directory named by the sap.config.dir system property and also passes each one to
 * Provider.addDestination. shutdown clears the map and then unregisters the provider.
 */
package com.solvavo.middleware.connectors.sap;

import com.wellato.adapter.sapjco.core.SapJcoDestinationProviderManagerFactory;
import com.solvavo.middleware.common.PropertiesHelper;
import com.solvavo.middleware.utilities.ConfigPathUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SAPConnectorUtils {
    private static final Logger LOGGER = LogManager.getLogger(SAPConnectorUtils.class);
    /**
     * Keyed by file name; a later load or putProperties replaces an entry of the same name, and
     * entries are only removed by clearProperties.
     */
    private static final Map<String, Properties> _propertyLoaderMap = new HashMap<>();

    /**
     * Read once when the class is initialised; if the property is unset this is null, and new
     * File(null) in cmdLineLoadProps throws NullPointerException.
     */
    private static final String SAP_CONFIG_DIR = System.getProperty("sap.config.dir");

    /**
     * Both modes register the destination provider, and always after the properties are loaded.
     */
    public static void initialize(boolean isCmdLine) {
        if (!isCmdLine) {
            loadSapProperties();
            registerSapDestinationProvider();
        } else {
            cmdLineLoadProps();
            registerSapDestinationProvider();
        }
    }

    private static void cmdLineLoadProps() {

        LOGGER.debug("Initalizing SAP Connector utils");
        File _appRegistryFolder = new File(SAP_CONFIG_DIR);
        // A missing path or a plain file loads nothing and raises no error.
        if (_appRegistryFolder.exists() && _appRegistryFolder.isDirectory()) {

            // No filter is applied here, unlike loadSapProperties, so every entry in the directory
            // is loaded, subdirectories included.
            File listFiles[] = _appRegistryFolder.listFiles();
            for (File file : listFiles) {
                String fileName = file.getName();
                if (StringUtils.isNotEmpty(fileName)) {
                    LOGGER.debug("Loading.. {}", fileName);
                    Properties prop = PropertiesHelper.loadQuietlyFromFile(file);
                    LOGGER.debug("Loaded... {}", fileName);
                    // Each property set is handed to Provider before it is cached, which only the
                    // command-line path does.
                    Provider.addDestination(prop);
                    _propertyLoaderMap.put(file.getName(), prop);
                    LOGGER.debug("Putting in to stream");
                }
            }
        }
    }

    public static Properties getProperties(String fileName) {
        return _propertyLoaderMap.get(fileName);
    }

    public static void putProperties(String fileName, Properties properties) {
        _propertyLoaderMap.put(fileName, properties);
    }

    public static void loadSapProperties() {

        LOGGER.debug("Initalizing SAP Connector utils");
        String appRegistryDir = ConfigPathUtil.getAppRegistryDirPath();
        File _appRegistryFolder = new File(appRegistryDir);
        if (_appRegistryFolder.exists() && _appRegistryFolder.isDirectory()) {
            // The FileListFilter decides which registry files count as SAP property files.
            File listFiles[] = _appRegistryFolder.listFiles(new FileListFilter());
            for (File file : listFiles) {
                String fileName = file.getName();
                if (StringUtils.isNotEmpty(fileName)) {
                    LOGGER.debug("Loading.. {}", fileName);
                    Properties prop = PropertiesHelper.loadQuietlyFromFile(file);
                    LOGGER.debug("Loaded..." + fileName);
                    _propertyLoaderMap.put(file.getName(), prop);
                    LOGGER.debug("Putting in to stream");
                }
            }
        }
    }

    public static void clearProperties() {
        _propertyLoaderMap.clear();
    }

    /**
     * The map is cleared before the provider is unregistered.
     */
    public static void shutdown() {
        clearProperties();
        unregisterSapDestinationProvider();
    }

    private SAPConnectorUtils() {
        // Suppress default constructor
    }

    public static void registerSapDestinationProvider() {
        SapJcoDestinationProviderManagerFactory.getDestinationManager().registerDestinationProvider();
    }

    public static void unregisterSapDestinationProvider() {
        SapJcoDestinationProviderManagerFactory.getDestinationManager().unregisterDestinationDataProvider();
    }
}
