/*
 * Loads SAP destination property sets into a static map keyed by file name and registers the
 * Provider singleton as the SAP JCo destination data provider. initialize chooses the source. In
 * command-line mode it reads every file in the directory named by the sap.config.dir system
 * property and also adds each set to Provider. Otherwise it reads either S3 objects under the
 * application's key prefix or the FileListFilter matches in the app registry directory. initialize
 * always loads before it registers, and shutdown reverses this by clearing the map and then
 * unregistering; getProperties and putProperties expose the same map to other code.
 */
package com.solvavo.middleware.connectors.sap;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.iterable.S3Objects;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.common.PropertiesHelper;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.sap.conn.jco.ext.Environment;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class SAPConnectorUtils {

    private static final Logger LOGGER = Logger.getLogger(SAPConnectorUtils.class);
    /**
     * Shared by every loader and accessor. A later load of the same file name overwrites the
     * earlier entry, and only clearProperties removes entries.
     */
    private static final Map<String, Properties> _propertyLoaderMap = new HashMap<>();
    /**
     * Read once at class initialisation; only the command-line path uses it.
     */
    private final static String SAP_CONFIG_DIR = System.getProperty("sap.config.dir");
    private final static String PROPERTIES = ".properties";
    private final static String SAP_PREFIX = "sap_";

    /**
     * Both branches load first and register second; only the command-line branch also pushes each
     * loaded set into Provider.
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
        File[] listFiles;
        // sap.config.dir must be set, because File's constructor throws NullPointerException on a
        // null path. A missing or non-directory path loads nothing.
        File _appRegistryFolder = new File(SAP_CONFIG_DIR);
        if (_appRegistryFolder.exists() && _appRegistryFolder.isDirectory()) {
            listFiles = _appRegistryFolder.listFiles();
            // No filter is applied here, so every directory entry is passed to the loader, unlike
            // the path below, which uses FileListFilter.
            for (File file : listFiles) {
                String fileName = file.getName();
                if (StringUtils.isNotEmpty(fileName)) {
                    LOGGER.debug("Loading.." + fileName);
                    Properties prop = PropertiesHelper.loadQuietlyFromFile(file);
                    LOGGER.debug("Loaded..." + fileName);
                    // Only this path adds each set to Provider as well as to the map.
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

    public static void loadSapProperties(){
        // With S3 support, the context path or app id becomes the key prefix searched in the
        // configured bucket, and the local directory is not read at all.
        if (MiddlewareUtils.isAmazonS3Support()){
            String appId = MiddlewareValidationListener.getContextpathORappId();
                loadS3SAPProperties(appId);
        }else {
            LOGGER.debug("Initalizing SAP Connector utils");
            File[] listFiles;
            // For example, a home of /opt/mw and an appregistry.dir of apps give
            // /opt/mw/middleware/middleware-bootconfig/apps.
            final String appRegistryDir = MiddlewareValidationListener.getMIDDLEWARE_HOME()
                    + "/middleware/middleware-bootconfig/"
                    + ConfigUtility.getProperty("appregistry.dir");
            File _appRegistryFolder = new File(appRegistryDir);
            if (_appRegistryFolder.exists() && _appRegistryFolder.isDirectory()) {
                listFiles = _appRegistryFolder.listFiles(new FileListFilter());
                for (File file : listFiles) {
                    String fileName = file.getName();
                    if (StringUtils.isNotEmpty(fileName)) {
                        LOGGER.debug("Loading.." + fileName);
                        Properties prop = PropertiesHelper.loadQuietlyFromFile(file);
                        LOGGER.debug("Loaded..." + fileName);
                        _propertyLoaderMap.put(file.getName(), prop);
                        LOGGER.debug("Putting in to stream");
                    }
                }
            }
        }
    }

    private static void loadS3SAPProperties(final String APP_ID) {
        String fileName, propFileName;
        final String S3ConfigBucketName = CloudUtils.getS3BucketName();
        final AmazonS3 s3Client = CloudUtils.getAmazonS3Client();
        try {
            // S3Objects pages through every object whose key starts with the app id, so objects
            // under other prefixes in the bucket are never listed.
            for (S3ObjectSummary summary : S3Objects.withPrefix(s3Client, S3ConfigBucketName, APP_ID)) {
                fileName = summary.getKey();
                // Keys must contain sap_ anywhere and end in .properties. The map key is cut from
                // the first sap_, so myapp/config/sap_erp.properties is stored as
                // sap_erp.properties, matching the bare file names used by the directory loaders.
                if (fileName.contains(SAP_PREFIX) && fileName.endsWith(PROPERTIES)) {
                    propFileName = null;
                    if (StringUtils.isNotBlank(fileName)){
                        final int start = fileName.indexOf(SAP_PREFIX);
                        propFileName = fileName.substring(start);
                        LOGGER.debug("Loading S3 properties file from " + propFileName);
                    }
                    S3Object s3Object = s3Client.getObject(S3ConfigBucketName, fileName);
                    // A null object or a null content stream skips the key without adding an
                    // entry.
                    if (s3Object != null) {
                        InputStream fileStream = s3Object.getObjectContent();
                        if (fileStream != null) {
                            final Properties props = PropertiesHelper.loadQuietlyAndCloseStream(fileStream);
                            _propertyLoaderMap.put(propFileName, props);
                        }
                    }
                }
            }
        } catch (AmazonServiceException ase) {
            // S3 failures are logged and swallowed. Keys processed before the failure stay in the
            // map, the rest are missing, and initialize still goes on to register the provider.
            LOGGER.error("Caught an AmazonServiceException, which means your request made it "
                    + "to Amazon S3, but was rejected with an error response" + " for some reason.", ase);
            LOGGER.error("HTTP Status Code: " + ase.getStatusCode());
            LOGGER.error("AWS Error Code:   " + ase.getErrorCode());
            LOGGER.error("Error Type:       " + ase.getErrorType());
            LOGGER.error("Request ID:       " + ase.getRequestId());
        } catch (AmazonClientException ace) {
            LOGGER.error("Caught an AmazonClientException, which means the client encountered "
                    + "an internal error while trying to communicate" + " with S3, such as not being able to access the network.", ace);
        }
    }
    public static void clearProperties() {
        _propertyLoaderMap.clear();
    }

    /**
     * Clears first, then unregisters; a later initialize reloads the map and registers again.
     */
    public static void shutdown() {
        clearProperties();
        unregisterSapDestinationProvider();
    }

    private SAPConnectorUtils() {
    }

    public static void registerSapDestinationProvider() {
        // Registers only when no provider is registered yet; a provider already in place,
        // whichever it is, is kept.
        if (!Environment.isDestinationDataProviderRegistered()) {
            LOGGER.debug("Registering the Data Provider as it isn't registered");
            Environment.registerDestinationDataProvider(Provider.getInstance());
        }

    }

    public static void unregisterSapDestinationProvider() {
        // Passes the Provider singleton, the same instance that registerSapDestinationProvider
        // registers.
        Environment.unregisterDestinationDataProvider(Provider.getInstance());
    }

}
