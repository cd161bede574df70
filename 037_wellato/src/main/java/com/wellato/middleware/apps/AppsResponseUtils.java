package com.wellato.middleware.apps;

import com.wellato.middleware.apps.model.userproperties.ResponseHeader;
import com.wellato.web.WebProperties;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class AppsResponseUtils {

    private static final Logger LOGGER = Logger.getLogger(AppsResponseUtils.class);
    private static final String NOCACHE = "nocache";

    /**
     * Reads the user configured headers and sets them as response headers
     * Header data should be valid json array in below format
     * [{"name":"","value":""}]
     * @param response
     */
    public static void setUserConfiguredResponseHeaders(HttpServletResponse response) {
        // A blank setting or malformed JSON yields null here, so no user headers are added;
        // setHeader replaces any header of the same name set earlier.
        ResponseHeader[] userConfiguredHeaders = AppsUtil.addUserResponseHeaders((String) WebProperties.CUSTOM_RESPONSE_HEADERS.getFromConfig());
        if (null != userConfiguredHeaders) {
            for (ResponseHeader eachHeader : userConfiguredHeaders) {
                LOGGER.debug("Adding Header to response :: "
                        + eachHeader.getName() + ",with value ::" + eachHeader.getValue());
                response.setHeader(eachHeader.getName(), eachHeader.getValue());
            }
        }
    }

    /**
     * Set system configured response headers
     * @param cacheId id that is set in meta file
     * @param resourceUrl base app url and resource url
     * @param response
     */
    public static void addSystemResponseHeaders(String cacheId, String resourceUrl, HttpServletResponse response) {
        
        // Any cacheId other than "nocache", compared ignoring case and including null, gets a
        // max-age Cache-Control header.
        if (!StringUtils.equalsIgnoreCase(NOCACHE, cacheId)) {

            response.setHeader("Cache-Control", "max-age=" + WebProperties.CACHE_MAX_AGE.getFromConfig());
        }
        
        // An extension with no configured mapping gives an empty string as the content type.
        response.setContentType(AppsUtil.getContentType(resourceUrl));
        
        // Content-Encoding response header
        response.setHeader("Content-Encoding", "gzip");
        
    }
    
    private AppsResponseUtils() {
    }
}
