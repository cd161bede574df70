/*
 * Static helpers for cloud-side work. They format dates as UTC strings, choose a session id from a
 * JSON payload or a request value, and read the configured S3 bucket name. They also pass bucket
 * and folder lookups on to AWSUtils, using the retry and timeout settings from a tenant's
 * environment.
 */
package com.solvavo.middleware.cloud;

import com.wellato.mobilefabric.amazonaws.AWSUtils;
import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public final class CloudUtils {

    private CloudUtils() {}

    /**
     * The null check here repeats the one in the overload, which also falls back to the current
     * time.
     */
    public static String getDateUTCString(Date date) {
        if (date == null) {
            date = new Date();
        }
        return getDateUTCString(date, null);
    }

    /**
     * A new SimpleDateFormat is built on each call when none is given, so callers never share a
     * formatter instance. Example: new Date(0) gives "1970-01-01 00:00:00" whatever the server's
     * default zone.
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
     * Prefers the "rsid" value in the JSON and falls back to the request's cache id only when rsid
     * is missing or blank. Returns null when neither is present. A non-string rsid makes the cast
     * throw ClassCastException.
     */
    public static String getCloudSID(Object cacheIdFromRequest, JSONObject json) {
        String sid = null;
        if (json.has("rsid")){
            sid = (String)json.get("rsid");
        }

        if (StringUtils.isBlank(sid) && cacheIdFromRequest != null){
            sid  = String.valueOf(cacheIdFromRequest);
        }
        return sid;
    }


    public static String getS3BucketName(){
        return ConfigUtility.getProperty(S3Config.SERVERAPPS_AMAZON_S3_CONFIG.name());
    }

    /**
     * returns true if bucket exist in AmazonS3
     * @param bucketName bucket name
     * @param tenantBean
     * @return true if the bucket already exists
     */
    public static boolean doesBucketExist(String bucketName, TenantBean<AppCache> tenantBean) {
        // Each setting is parsed with Integer.parseInt, so a missing or non-numeric tenant
        // property throws NumberFormatException before AWS is contacted.
        return AWSUtils.doesBucketExist(bucketName,
                Integer.parseInt(tenantBean.getEnvProperty(S3Config.MAX_RETRIES.name())),
                Integer.parseInt(tenantBean.getEnvProperty(S3Config.CONN_TIMEOUT.name())),
                Integer.parseInt(tenantBean.getEnvProperty(S3Config.READ_TIMEOUT.name())));
    }

    public static List<String> getFoldersList(String bucketName, String prefix, String marker) throws Exception {
        // The "/" delimiter groups keys by path segment, so prefix and marker select folder-level
        // entries.
        return AWSUtils.getFoldersList(bucketName, prefix, marker, "/");
    }

    public static List<String> getAppFolders(String bucketName, String prefix, String marker) {
        return AWSUtils.getAppFolders(bucketName, prefix, marker, "/");
    }

    public static InputStream getS3ObjectIfExist(String filePath, String key){
        return AWSUtils.getS3ObjectIfExist(filePath, key);
    }
}
