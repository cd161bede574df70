/*
 * Loads JMS connection properties into the static CACHE, keyed by file name. When a bucket name is
 * configured the files come from S3 under the app id prefix; otherwise they come from the local
 * app registry directory. Local files pass through validateConfig, which groups keys by their text
 * before the first dot and checks each group's required keys; an invalid local file ends init with
 * a RuntimeException. S3 files are cached without validation. CACHE is a public, unsynchronized
 * HashMap shared by all callers.
 */
package com.solvavo.middleware.connectors.jms;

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

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConfigManager
{    
    /**
     * Key suffixes, each appended to a group prefix so that one file can describe several
     * connections. E.g. group orders. reads orders.jms.source.type.
     */
    public static final String JMS_CONSUMER_TIMEOUT = "jms.consumer.timeout";
    public static final long JMS_CONSUMER_TIMEOUT_DEFAULT = 10000;
    public static final String JMS_MSG_EXPIRE = "jms.msg.expire";
    public static final String JMS_MSG_PERSISTENT = "jms.msg.persistent";
    public static final String JMS_DESTINATION_TYPE = "jms.destination.type";
    public static final String JMS_SOURCE_TYPE = "jms.source.type";
    public static final String JMS_DS_PROVIDERURL = "jms.ds.providerurl";
    public static final String JMS_DS_LOOKUP_FACTORY = "jms.ds.lookup.factory";
    public static final String JMS_DS_LOOKUP_DESTINATION = "jms.ds.lookup.destination";
    public static final String JMS_WMQ_HOST = "jms.wmq.host";
    public static final String JMS_WMQ_PORT = "jms.wmq.port";
    public static final String JMS_WMQ_CHANNEL = "jms.wmq.channel";
    public static final String JMS_WMQ_CONNMODE = "jms.wmq.connmode";
    public static final String JMS_WMQ_QUEUEMANAGER = "jms.wmq.queuemanager";
    public static final String JMS_WMQ_DESTINATION = "jms.wmq.destination";

    public static final String JMS_WMQ_CHANNEL_DEFAULT = "SYSTEM.DEF.SVRCONN";

    /**
     * Accepted source-type values, compared case-insensitively in validateConfig. ldap and fsds
     * need the ds keys, and wmq needs the wmq keys.
     */
    public static final String JMS_SOURCE_TYPE_LDAP = "ldap";
    public static final String JMS_SOURCE_TYPE_FSDS = "fsds";
    public static final String JMS_SOURCE_TYPE_WMQ = "wmq";

    public static final String JMS_DESTINATION_TYPE_QUEUE = "queue";
    public static final String JMS_DESTINATION_TYPE_TOPIC = "topic";

    /**
     * Required starts of the provider URL for fsds and ldap sources respectively.
     */
    public static final String DS_FS_PREFIX = "file:/";
    public static final String DS_LDAP_PREFIX = "ldap://";
    
    /**
     * S3 object keys must contain this prefix and local file names must start with it to be
     * loaded.
     */
    public static final String JMS_PROPERTIES_PREFIX = "jms_";


    /**
     * Keyed by file name without its path, so a later file with the same name replaces the earlier
     * entry. Entries are added by init and loadConfig and removed only by clearCache.
     */
    public static Map<String, Properties> CACHE = new HashMap<String, Properties>();
    private static Logger LOGGER = Logger.getLogger(ConfigManager.class.getName());
    private static final String PROPERTIES = ".properties";

    public static void init()
    {
        System.out.println("JmsConnector: Loading JMS properties file from appregistry dir...");
        // A non-blank bucket name makes S3 the only source; the local directory is read only when
        // no bucket is configured.
        String S3ConfigBucketName = CloudUtils.getS3BucketName();
        if(StringUtils.isNotBlank(S3ConfigBucketName)){
            AmazonS3 s3Client = CloudUtils.getAmazonS3Client();
            try {
                String APP_ID = MiddlewareValidationListener.getContextpathORappId();
                // Iterates every object under the app id prefix; S3Objects fetches further listing
                // pages as iteration proceeds.
                for(S3ObjectSummary summary : S3Objects.withPrefix(s3Client, S3ConfigBucketName, APP_ID)){
                    String fileName = summary.getKey();
                    //consider only jms property files
                    if(fileName.contains(ConfigManager.JMS_PROPERTIES_PREFIX) && fileName.endsWith(ConfigManager.PROPERTIES)){
                        String propFileName = null;
                        if(summary.getKey() !=null && summary.getKey().split("/") !=null){
                            // The cache key is the second path segment of the object key, e.g.
                            // myapp/jms_orders.properties gives jms_orders.properties.
                            propFileName = summary.getKey().split("/")[1];
                            LOGGER.debug("Object with key = " + propFileName);
                        }
                        S3Object s3Object = s3Client.getObject(S3ConfigBucketName, fileName);
                        if(s3Object != null){
                            InputStream fileStream = s3Object.getObjectContent();
                            if(fileStream != null){
                                // Unlike loadConfig, this path caches the properties without
                                // calling validateConfig.
                                Properties props = PropertiesHelper.loadQuietlyAndCloseStream(fileStream);
                                CACHE.put(propFileName, props);
                            }
                        }
                    }
                }
            } 
            catch (AmazonServiceException ase) {
                // S3 errors are logged and not rethrown, so init returns with whatever was cached
                // before the failure.
                LOGGER.error("Caught an AmazonServiceException, which means your request made it "
                        + "to Amazon S3, but was rejected with an error response"
                        + " for some reason.",ase);
                LOGGER.error("HTTP Status Code: " + ase.getStatusCode());
                LOGGER.error("AWS Error Code:   " + ase.getErrorCode());
                LOGGER.error("Error Type:       " + ase.getErrorType());
                LOGGER.error("Request ID:       " + ase.getRequestId());
            } 
            catch (AmazonClientException ace) {
                LOGGER.error("Caught an AmazonClientException, which means the client encountered "
                        + "an internal error while trying to communicate"
                        + " with S3, such as not being able to access the network.",ace);
            }
        }
        else{
            // The local source is the registry directory under MIDDLEWARE_HOME named by the
            // appregistry.dir property.
            String appRegDirStr = MiddlewareValidationListener.getMIDDLEWARE_HOME()+"/middleware/middleware-bootconfig/"+ConfigUtility.getProperty("appregistry.dir");
            File appRegDir = new File(appRegDirStr);
            
            for (File file : appRegDir.listFiles())
            {
                // Matches names starting with jms_ and ending in properties. loadConfig throws on
                // the first invalid file, which stops the loop and leaves earlier files cached.
                if(file.getName().startsWith(ConfigManager.JMS_PROPERTIES_PREFIX) &
                        file.getName().endsWith("properties")){
                    loadConfig(file);                    
                }
            }
        }        
    }

    public static void clearCache()
    {
        CACHE.clear();
    }

    /**
     * Validates before caching, so a rejected file never enters CACHE; the RuntimeException
     * propagates to the caller.
     */
    public static void loadConfig(File propsFile)
    {
        LOGGER.debug("Loading JMS properties file: " + propsFile);
        Properties props = PropertiesHelper.loadQuietlyFromFile(propsFile);
        //validate properties
        if (validateConfig(props))
        {
            CACHE.put(propsFile.getName(), props);
        }
        else
        {
            throw new RuntimeException("Invalid JMS properties file: " + propsFile);
        }

    }

    private static boolean validateConfig(Properties props)
    {
        Set<String> groups = getPropertyGroups(props);
        LOGGER.debug("MQ groups found: " + groups);
        for (String group : groups)
        {
            if (!validateRequiredProperites(props, group +  ConfigManager.JMS_SOURCE_TYPE, group +  ConfigManager.JMS_DESTINATION_TYPE))
            {
                return false;
            }
            String jmsSourceType = props.getProperty(group +  ConfigManager.JMS_SOURCE_TYPE);
            if (ConfigManager.JMS_SOURCE_TYPE_LDAP.equalsIgnoreCase(jmsSourceType) || ConfigManager.JMS_SOURCE_TYPE_FSDS.equalsIgnoreCase(jmsSourceType))
            {
                if (!validateRequiredProperites(props, group + ConfigManager.JMS_DS_PROVIDERURL, group + ConfigManager.JMS_DS_LOOKUP_FACTORY, group + ConfigManager.JMS_DS_LOOKUP_DESTINATION))
                {
                    return false;
                }
                if (ConfigManager.JMS_SOURCE_TYPE_LDAP.equalsIgnoreCase(jmsSourceType))
                {

                    if (props.getProperty(group + ConfigManager.JMS_DS_PROVIDERURL).startsWith(ConfigManager.DS_LDAP_PREFIX))
                    {
                        continue;
                    }
                    else
                    {
                        LOGGER.debug("LDAP provider URL should start with " + ConfigManager.DS_LDAP_PREFIX);
                        return false;
                    }
                }
                else
                {

                    if (props.getProperty(group + ConfigManager.JMS_DS_PROVIDERURL).startsWith(ConfigManager.DS_FS_PREFIX))
                    {
                        continue;
                    }
                    else
                    {
                        LOGGER.debug("Filesystem DS provider URL should start with " + ConfigManager.DS_FS_PREFIX);
                        return false;
                    }
                }
            }
            else if (ConfigManager.JMS_SOURCE_TYPE_WMQ.equalsIgnoreCase(jmsSourceType))
            {
                // wmq needs host, port, queue manager and destination; channel and connmode are
                // not required here.
                if (!validateRequiredProperites(props, group + ConfigManager.JMS_WMQ_HOST, group + ConfigManager.JMS_WMQ_PORT, group + ConfigManager.JMS_WMQ_QUEUEMANAGER, group + ConfigManager.JMS_WMQ_DESTINATION))
                {
                    return false;
                }
            }
            else
            {
                LOGGER.debug("Unsupported jms.source.type: " + jmsSourceType);
                return false;
            }
        }
        return true;
    }

    /* Get property groups: each key's prefix up to the first dot, dot included
    * @return sub prefix groups
    */
    public static Set<String> getPropertyGroups(Properties props)
    {
        // A key without a dot forms its own group, e.g. timeout gives timeout. The set drops
        // duplicates, so each group is validated once.
        Set<String> set = new HashSet<String>();
        Enumeration<?> keys = props.propertyNames();
        String key = null;
        while (keys.hasMoreElements())
        {
            key = (String) keys.nextElement();
            set.add(key.split("\\.")[0] + ".");
        }
        return set;
    }

    private static boolean validateRequiredProperites(Properties props, String... keys)
    {
        for (String key : keys)
        {
            // isEmpty treats missing and empty values alike, but a value made only of spaces
            // passes.
            if (StringUtils.isEmpty(props.getProperty(key)))
            {
                LOGGER.debug("Required property " + key + " is empty");
                return false;
            }
        }
        return true;
    }
}
