package com.solvavo.middleware.connectors.sap;

import com.wellato.adapter.sapjco.core.SapJcoDestinationProviderManagerFactory;
import com.solvavo.middleware.common.PropertiesHelper;
import com.solvavo.middleware.utilities.ConfigPathUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class defines SAP connector utils that are shareable accross all
 * implementations of sap connector. It exposes following.
 * <pre>
 * <OL>
 * <LI>storing of stream of all SAP connector property files in a map.</LI>
 * <LI>registering SAP Destination Provider with SAP JCo DestinationManager.</LI>
 * </OL>
 * </pre>
 */

public final class SAPConnectorUtils {
    private static final Logger LOGGER = LogManager.getLogger(SAPConnectorUtils.class);
    /**
     * Shared static cache keyed by file name; HashMap is not synchronized, so concurrent loads and
     * reads are not guarded.
     */
    private static final Map<String, Properties> _propertyLoaderMap = new HashMap<>();
    private static final String SAP_CONFIG_DIR = System.getProperty("sap.config.dir");

    /**
     * Initializes SAP connector utilities - SAPConnectorUtils.
     *
     * @param isCommandLine the is cmd line
     **/

    public static void initialize(boolean isCommandLine) {
        // Only the command-line path also adds each loaded file as a destination; both paths
        // register the provider after loading.
        if (!isCommandLine) {
            loadSapProperties();
            registerSapDestinationProvider();
        } else {
            cmdLineLoadProps();
            registerSapDestinationProvider();
        }
    }

    private static void cmdLineLoadProps() {
        LOGGER.debug("Initalizing SAP Connector utils");
        // Throws NullPointerException if the sap.config.dir system property is not set.
        File _appRegistryFolder = new File(SAP_CONFIG_DIR);
        if (_appRegistryFolder.exists() && _appRegistryFolder.isDirectory()) {
            // Every file in the directory is loaded, with no filter, unlike the app registry path.
            File listFiles[] = _appRegistryFolder.listFiles();
            for (File file : listFiles) {
                String fileName = file.getName();
                if (StringUtils.isNotEmpty(fileName)) {
                    LOGGER.debug("Loading.. {}", fileName);
                    Properties prop = PropertiesHelper.loadQuietlyFromFile(file);
                    LOGGER.debug("Loaded... {}", fileName);
                    Provider.addDestination(prop);
                    _propertyLoaderMap.put(file.getName(), prop);
                    LOGGER.debug("Putting in to stream");
                }
            }
        }
    }

    /**
     * Gets property-stream by passing its file name as a key.
     *
     * @param fileName the property file name this should be same as
     *            AppRegistryId or SolutionRegistryId
     * @return the properties
     **/
    public static Properties getProperties(String fileName) {
        return _propertyLoaderMap.get(fileName);
    }

    /**
     * Puts a property-stream in a map by using property filename as key this
     * can beused later to retirve.
     *
     * @param fileName the property file name
     */
    public static void putProperties(String fileName, Properties properties) {
        _propertyLoaderMap.put(fileName, properties);
    }

    /**
     * Load all sap connector property files and keep them in global cache.
     */
    public static void loadSapProperties() {
        LOGGER.debug("Initalizing SAP Connector utils");
        String appRegistryDir = ConfigPathUtil.getAppRegistryDirPath();
        File _appRegistryFolder = new File(appRegistryDir);
        if (_appRegistryFolder.exists() && _appRegistryFolder.isDirectory()) {
            // Only files accepted by FileListFilter are loaded, and none are added as destinations
            // here.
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

    /**
     * Clear cache at middleware level which is loaded to initialize the SAP connector utils
     */
    public static void clearProperties() {
        _propertyLoaderMap.clear();
    }

    /**
     * Clears cache at middleware level which is loaded to initialize the SAP connector utils
     * along with it Unregisters SapDestinationProvider
     */
    public static void shutdown() {
        // Clears the cache before unregistering the provider.
        clearProperties();
        unregisterSapDestinationProvider();
    }

    private SAPConnectorUtils() {
    }

    // Required methods to register the SapJCoDestinationProvider
    public static void registerSapDestinationProvider() {
        SapJcoDestinationProviderManagerFactory.getDestinationManager().registerDestinationProvider();
    }

    public static void unregisterSapDestinationProvider() {
        SapJcoDestinationProviderManagerFactory.getDestinationManager().unregisterDestinationDataProvider();
    }
}
