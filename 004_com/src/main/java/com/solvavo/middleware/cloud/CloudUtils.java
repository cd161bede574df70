/*
 * Static helpers for the middleware's cloud layer: formatting dates as UTC strings, choosing a
 * session id from a JSON body or a request attribute, and reading S3 settings from configuration.
 * The S3 listing helpers both go through the private listObjects, which builds one delimiter-based
 * listing request. Object fetches use AWSUtils' shared-client accessor. The bucket existence check
 * instead builds a client with the tenant's retry and timeout settings. The class keeps no state
 * beyond its logger.
 */
package com.solvavo.middleware.cloud;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.wellato.mobilefabric.amazonaws.AWSUtils;
import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.registry.AppCache;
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
    private static final Logger LOGGER = // NOSONAR
    		Logger.getLogger(CloudUtils.class);
    
    private CloudUtils() {}
    
    /**
     * A null date becomes the current time, and passing a null formatter makes the overload build
     * a new formatter on every call.
     */
    public static String getDateUTCString(Date date) {
        if (null == date) {
            date = new Date();
        }
        return getDateUTCString(date, null);
    }
    
    /**
     * The time zone is set on the formatter itself, so a formatter passed in is changed. For
     * example, an instant shown as 14:30 in a UTC+2 zone prints as 12:30.
     */
    private static String getDateUTCString(Date date, SimpleDateFormat formatter) {
        if (date == null) {
            date = new Date();
        }
        if (formatter == null) {
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        TimeZone utc = TimeZone.getTimeZone("UTC");
        formatter.setTimeZone(utc);
        return formatter.format(date);
    }
    
    /**
     * A non-blank "rsid" in the JSON wins. When it is missing or blank, the "cacheid" request
     * attribute is used, and null is returned if neither exists. A non-string "rsid" value fails
     * the cast.
     */
    public static String getCloudSID(HttpServletRequest request, JSONObject json) throws JSONException {
        String sid = null;
        if(json.has("rsid")) {
        	sid = (String) json.get("rsid");
        }
        if(StringUtils.isBlank(sid) && request.getAttribute("cacheid") != null) {
        	sid = String.valueOf(request.getAttribute("cacheid")); 
        }
        return sid;
    }
    
    public static String getS3BucketName() {
        return ConfigUtility.getProperty(S3Config.SERVERAPPS_AMAZON_S3_CONFIG.name());
    }

	/**
	 * Each tenant property is parsed with Integer.parseInt, so a missing or non-numeric value
	 * throws NumberFormatException. A new client is built on every call.
	 */
	public static boolean doesBucketExist(String bucketName, TenantBean<AppCache> tenantBean) {
		AmazonS3 s3Client = AWSUtils.getAmazonS3ClientWithCustomConfiguration(
				Integer.parseInt(tenantBean.getEnvProperty(S3Config.MAX_RETRIES.name())),
				Integer.parseInt(tenantBean.getEnvProperty(S3Config.CONN_TIMEOUT.name())),
				Integer.parseInt(tenantBean.getEnvProperty(S3Config.READ_TIMEOUT.name())));
		return s3Client.doesBucketExistV2(bucketName);
	}

    public static boolean isCustomCodeEnabled() {
		// Enabled whenever S3 support is off. Otherwise only the exact text "false", in any case,
		// disables it, so an absent property counts as enabled.
		return !MiddlewareUtils.isAmazonS3Support() || !"false".equalsIgnoreCase(ConfigUtility.getProperty(S3Config.CUSTOM_CODE_ENABLED.name()));
    }
    
    public static List<String> getFoldersList(String bucketName, String prefix, String marker) throws Exception {
        List<String> list = new ArrayList<>();
        ObjectListing objList = listObjects(bucketName, prefix, marker);
        if (objList != null && objList.getCommonPrefixes() != null) {
            for(String app : objList.getCommonPrefixes()) {
                // With the "/" delimiter each common prefix ends in a slash, so the caller's
                // prefix and the trailing slash are cut off. For example, prefix "apps/" and
                // common prefix "apps/demo/" give "demo".
                int startLength = StringUtils.isNotBlank(prefix)?prefix.length():0;
                list.add(app.substring(startLength, app.length() - 1));
            }
        }
        return list;
    }
    
    /**
     * Unlike getFoldersList, the common prefixes are returned unchanged, keeping the prefix and
     * the trailing slash.
     */
    public static List<String> getAppFolders(String bucketName, String prefix, String marker) {
        ObjectListing objList = listObjects(bucketName, prefix, marker);
        List<String> appList = new ArrayList<>();
        if (objList != null) {
            appList.addAll(objList.getCommonPrefixes());
        }
        return appList;
    }
    
    private static ObjectListing listObjects(String bucketName, String prefix, String marker) {
        ListObjectsRequest request = new ListObjectsRequest();
        request.setBucketName(bucketName);
        // The delimiter groups keys into common prefixes one level below the prefix, and only a
        // single page is fetched. A non-blank marker continues listing after that key.
        request.setDelimiter("/");
        if (StringUtils.isNotBlank(prefix)) {
            request.setPrefix(prefix);
        }
        if(StringUtils.isNotBlank(marker)) {
            request.setMarker(marker);
        }
        return AWSUtils.getAmazonS3Client()
                .listObjects(request);
    }
    
    /**
     * The first argument is used as the bucket name. Any failure, such as a missing key, is logged
     * at debug level and yields null.
     */
    public static InputStream getS3ObjectIfExist(String filePath, String key) {
        try {
        	S3Object s3Object=AWSUtils.getAmazonS3Client().getObject(filePath, key);
           return  s3Object==null?null:s3Object.getObjectContent();
        } catch (Exception e) {
            LOGGER.debug(e, e);
        }
        return null;
    }
}
