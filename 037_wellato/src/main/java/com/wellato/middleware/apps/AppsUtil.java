package com.wellato.middleware.apps;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.middleware.apps.model.userproperties.ResponseHeader;
import com.wellato.middleware.apps.tenancy.AppConfigCache;
import com.wellato.web.KonyAppConfig;
import com.wellato.web.WebProperties;
import com.wellato.web.meta.model.Appconfig;
import com.solvavo.middleware.tenant.TenantBean;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class AppsUtil {
	
	private static JsonParser parser = new JsonParser();
	
	private static final Gson GSON = new Gson();
	
	private static final Logger LOGGER = Logger.getLogger(AppsUtil.class);

	/**
	 * Copies the app id, device DB lookup, SM secure and SPA settings onto the given config.
	 * @param appConfig
	 * @param konyAppConfig
	 * @return the given konyAppConfig
	 */
	public static KonyAppConfig buildKonyAppConfig(Appconfig appConfig, final KonyAppConfig konyAppConfig) {

		konyAppConfig.setAppID(appConfig.getAppid());
		konyAppConfig.setDeviceDBLookup(appConfig.getDevicedblookup());

		String smSecure = appConfig.getSmsecure();

		// Only "true" in any case enables SM secure; any other value leaves the existing setting
		// unchanged.
		if (StringUtils.isNotBlank(smSecure) && StringUtils.equalsIgnoreCase("true", smSecure)) {
			konyAppConfig.setSMSecure(true);
		}

		String spa = appConfig.getSpa();

		// A null or empty spa leaves both the spa and desktop-web flags as they were.
		if (spa != null && !"".equals(spa)) {
			konyAppConfig.setSpa(spa);
			// Desktop web is supported when "desktopweb" appears anywhere in the spa string.
			konyAppConfig.setDwSupported(spa.indexOf("desktopweb") > -1);
		}

		return konyAppConfig;
	}

	/**
	 * Build the resource url based on the full path of the URL.
	 * @param fullPath full resource path including the appId
	 * @param appId ID of the application
	 * @return resource path string
	 */
	public static String getResourceUrl(final String fullPath, final String appId) {
	    // Strips a leading separator, the appId and one more separator; for "/myapp/index.html"
	    // with appId "myapp", 5 + 2 = 7 gives "index.html". Paths shorter than appId plus two
	    // throw.
	    return fullPath.substring(appId.length() + 2);
	}
	
	/**
	 * Returns apps config object from the session if present else from application cache
	 * @param request
	 * @param appId
	 * @param tenantBean
	 * @return
	 */
	
	public static KonyAppConfig getKonyAppConfig(HttpServletRequest request, String appId, TenantBean<AppConfigCache> tenantBean)  {
		
        // getSession() creates a session if none exists; a session copy takes precedence over the
        // tenant cache.
        KonyAppConfig appConfig = (KonyAppConfig) request.getSession().getAttribute(getAppConfigKey(appId));
        return (appConfig != null) ? appConfig :  tenantBean.getAppCache().getAppConfig(appId);
		
	}
	
	/**
	 * @param appId
	 * @return
	 * Returns session key for apps config
	 */
    public static String getAppConfigKey(String appId) {
        return "konyappconfig" + "-" + appId;
    }
    
    /**
     * Returns resource type
     * @param url
     * @return
     */
    public static String getResourceType(final String url) {
		// Uses the last dot, so "lib.min.js" gives ".js"; a url with no dot makes lastIndexOf
		// return -1 and substring throw.
		return url.substring(url.lastIndexOf('.'));
	}
    
    /**
     * Returns content type of resource based on configuration
     * Sample configuration
     *
     * {
     * ".html":"text/html; charset=utf-8",
     * ".json":"application/json; charset=utf-8",
     * ".map":"text/plain; charset=utf-8",
     * ".css":"text/css; charset=utf-8"
     * }
     * Ensure the configuration is wrapped with {} brackets
     * If no values are configured, respective resource will be sent without any content type
     * @param url
     * @return
     */
    public static String getContentType(final String url) {

        JsonElement contentType = null;
        String extension = getResourceType(url);
        final String contentTypeJson = (String) WebProperties.CONTENT_TYPE_MAPPINGS.getFromConfig();
        // Any parse failure, including a mapping that is not a JSON object, is logged and treated
        // as no mapping.
        try {
            JsonObject contentMappings = parser.parse(contentTypeJson).getAsJsonObject();
            contentType = contentMappings.get(extension);
        } catch (Exception jse){
            LOGGER.error("Invalid json object for content type mappings", jse);
        }
        return contentType == null ? StringUtils.EMPTY : contentType.getAsString();
    }

    /**
     * Returns user configured headers for the response
     * @param arrayOfHeadersAsString
     * @return
     */
    public static ResponseHeader[] addUserResponseHeaders(String arrayOfHeadersAsString) {
        ResponseHeader[] responseHeaderArray = null;
        if (StringUtils.isBlank(arrayOfHeadersAsString)) {
            return null;
        }
        try {
            // On malformed JSON the error is logged and null is returned, not an empty array.
            responseHeaderArray = GSON.fromJson(arrayOfHeadersAsString, ResponseHeader[].class);
        } catch (Exception gsonException){
            LOGGER.error("Invalid format for Response Headers",gsonException);
        }
        return responseHeaderArray;
    }
    
	private AppsUtil() {
	}
}
