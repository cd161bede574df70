/*
 * Static helpers for UTC and local timestamp formatting, for picking a session id for cloud
 * metrics, and for Amazon S3 access: bucket name and existence, a custom code switch, folder
 * listing by delimiter and object fetch. The S3 calls get a client from AWSUtils, with the region
 * read from configuration or, for the bucket check, from tenant environment properties.
 */
package com.solvavo.middleware.cloud;

import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.wellato.mobilefabric.amazonaws.AWSUtils;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment.S3_CONFIG_ENUM;
import com.solvavo.middleware.exceptions.MetricsException;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudUtils {
    public static final String PATTERN="yyyy-MM-dd HH:mm:ss";
    private static final Logger LOGGER = Logger.getLogger(CloudUtils.class);

    /**
     * A null date means now; formatting passes to the two-argument form with the default pattern.
     */
    public static String getDateUTCString(Date date) {
        if(date==null)
            date=new Date();
        return getDateUTCString(date, null);
    }

    
    /**
     * A caller's formatter is changed in place to the UTC zone and keeps that zone after the call.
     */
    public static String getDateUTCString(Date date, SimpleDateFormat formatter) {
        if(date==null)
            date=new Date();
        if(formatter==null)
            formatter = new SimpleDateFormat(PATTERN);
        TimeZone utc = TimeZone.getTimeZone("UTC");
        formatter.setTimeZone(utc);
        return formatter.format(date);
    }
    
    /**
     * Unlike getDateUTCString, leaves the zone as it is, so a newly created formatter uses the JVM
     * default zone.
     */
    public static String getDateString(Date date,SimpleDateFormat formatter) throws MetricsException{
        if(date==null)
            date=new Date();
        if(formatter==null)
            formatter = new SimpleDateFormat(PATTERN);
        return formatter.format(date);
    }

    /**
     * returns the filtered SID value.
     * 
     * @param request
     * @param json
     * @return sid
     */
    public static String getCloudSID(HttpServletRequest request, final JSONObject json) throws JSONException
    {
        String sid = null;
        // The rsid value from the JSON is preferred; the cast fails with ClassCastException if it
        // is not a string.
        if (json.has("rsid")) {
            sid = (String) json.get("rsid");
        }
        // A blank or missing rsid falls back to the cacheid request attribute, and null comes back
        // when neither is set.
        if (StringUtils.isBlank(sid) && request.getAttribute("cacheid") != null) {
            sid = String.valueOf(request.getAttribute("cacheid"));
        }
        return sid;
    }

    /**
     * returns the bucket name.
     * 
     * @return String
     */

    public static String getS3BucketName() {
        return ConfigUtility.getProperty(S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG.name());
    }

    /**
     * returns true if bucket exists.
     * 
     * @param bucketName
     * @param tenantBean
     * @return true/false
     */

    public static boolean doesBucketExist(final String bucketName, final TenantBean tenantBean) {
        // Region, retry and timeout settings come from the tenant environment; a missing or
        // non-numeric number makes Integer.parseInt throw NumberFormatException.
        return AWSUtils.getAmazonS3ClientWithCustomConfiguration(
                tenantBean.getEnvProperty(S3_CONFIG_ENUM.ENV_REGION.name()),
                Integer.parseInt(tenantBean.getEnvProperty(S3_CONFIG_ENUM.MAX_RETRIES.name())),
                Integer.parseInt(tenantBean.getEnvProperty(S3_CONFIG_ENUM.CONN_TIMEOUT.name())),
                Integer.parseInt(tenantBean.getEnvProperty(S3_CONFIG_ENUM.READ_TIMEOUT.name())))
                .doesBucketExist(bucketName);
    }

    /**
     * returns true if custom code is Enabled.
     * 
     * @return true/false
     */

    public static boolean isCustomCodeEnabled() {

        // Enabled whenever S3 support is off; with S3 on, only the value false in any letter case
        // disables it, so a missing property counts as enabled.
        return !MiddlewareUtils.isAmazonS3Support()
                || !"false".equalsIgnoreCase(ConfigUtility.getProperty(S3_CONFIG_ENUM.CUSTOM_CODE_ENABLED.name()));
    }

    public static List<String> getFoldersList(String bucketName, String prefix, String marker) throws Exception {
        List<String> list = new ArrayList<String>();
        // One listing call is made, so only that page of results is read; marker sets where the
        // page starts.
        ObjectListing objList = listObjects(bucketName, prefix, marker);
        if (objList != null && objList.getCommonPrefixes() != null) {
            for (String app : objList.getCommonPrefixes()) {
                // Strips the prefix and the trailing slash: with prefix apps/ the common prefix
                // apps/app1/ becomes app1.
                int startLength = StringUtils.isNotBlank(prefix) ? prefix.length() : 0;
                list.add(app.substring(startLength, app.length() - 1));
            }
        }
        return list;
    }

    public static List<String> getAppFolders(String bucketName, String prefix, String marker) {
        // Unlike getFoldersList, keeps each common prefix whole, slash included.
        ObjectListing objList = listObjects(bucketName, prefix, marker);
        List<String> appList = new ArrayList<String>();
        if (objList != null) {
            appList.addAll(objList.getCommonPrefixes());
        }
        return appList;
    }

    private static ObjectListing listObjects(String bucketName, String prefix, String marker) {
        ListObjectsRequest request = new ListObjectsRequest();
        request.setBucketName(bucketName);
        // The slash delimiter groups keys below the prefix into common prefixes, one per
        // next-level folder.
        request.setDelimiter("/");
        if (StringUtils.isNotBlank(prefix)) {
            request.setPrefix(prefix);
        }
        if (StringUtils.isNotBlank(marker)) {
            request.setMarker(marker);
        }
        return AWSUtils.getAmazonS3Client(ConfigUtility.getProperty(S3_CONFIG_ENUM.ENV_REGION.name()))
                .listObjects(request);
    }

    /**
     * returns the inputstream of the file if present in s3
     * 
     * @param filePath
     * @param key
     * @return inputstream
     */

    public static InputStream getS3ObjectIfExist(final String filePath, final String key) {
        try {
            final S3Object s3Object = AWSUtils
                    .getAmazonS3Client(ConfigUtility.getProperty(S3_CONFIG_ENUM.ENV_REGION.name()))
                    .getObject(filePath, key);
            // Any failure, such as a missing key, is logged at debug and gives null, so callers
            // can't tell a missing object from an error.
            return s3Object == null ? null : s3Object.getObjectContent();
        } catch (Exception e) {
            LOGGER.debug(e, e);
            return null;
        }
    }

    private CloudUtils() {
    }
}
