/*
 * Response wrapper that adds or rewrites a cacheid query parameter in encoded and redirect URLs,
 * taking the id from the request's cacheid attribute. Whether the id goes into URLs depends on the
 * CacheTransportMode read from CacheProperties.CACHEID_TRANSPORT, which defaults to PARAM_ONLY.
 * isCookieSupported and isEncodeable decide cookie transport and URL transport from that mode and
 * the request's cacheid parameter and cookies.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.cache.CacheProperties;
import com.solvavo.middleware.common.IntegrationValidationListener.CacheTransportMode;

import java.util.Arrays;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KHttpServletResponseWrapper extends AbstractResponseWrapper {
	private static final Logger LOGGER = LogManager.getLogger(KHttpServletResponseWrapper.class);

	public KHttpServletResponseWrapper(HttpServletResponse response) {
		super(response);		
	}

	@Override
	public String encodeURL(String url) {
    	// With no cacheid attribute the URL only gets the parent class's encoding.
    	String cacheId = (String) getRequest().getAttribute("cacheid");
    	String cacheIdEncodedURL = encodeCacheId(url, cacheId);
		LOGGER.debug("Cached encoded URL: {}", cacheIdEncodedURL);
		return super.encodeURL(cacheIdEncodedURL);
	}
	
	@Override
	public String encodeRedirectURL(String url) {
    	String cacheId = (String) getRequest().getAttribute("cacheid");
    	String cacheIdEncodedURL = encodeCacheId(url, cacheId);
		LOGGER.debug("Cached encoded URL: {}", cacheIdEncodedURL);
		return super.encodeRedirectURL(cacheIdEncodedURL);
	}
	
	@Override
	protected boolean isCookieSupported(String cookieSupported) {
		CacheTransportMode transportMode = null;
		if (StringUtils.isNotBlank(cookieSupported)) {
			transportMode = CacheTransportMode.valueOf(cookieSupported);
		}
		if (transportMode == null) {
			transportMode = getCookieTransport();
		}
		switch (transportMode) {
		case COOKIE_ONLY:
			return true;
		case PARAM_ONLY:
			return false;
		case EITHER:
			if (getRequest().getParameter("cacheid") != null) {
				return false;
			}
			Cookie[] cookies = getRequest().getCookies();
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					if ("cacheid".equalsIgnoreCase(cookie.getName())) {
						return true;
					}
				}
			} else {
				return true;
			}
		}
		return true;
	}
	
	@Override
	protected CacheTransportMode getCookieTransport() {
		String cookieModeStr = (String) CacheProperties.CACHEID_TRANSPORT.getFromConfig();
		if (StringUtils.isNotBlank(cookieModeStr)) {
			try {
				return CacheTransportMode.valueOf(cookieModeStr);
			} catch (Exception e) {
				LOGGER.error("Incorrect value specified for the property {} valid values are: {}", CacheProperties.CACHEID_TRANSPORT.getName(), Arrays.toString(CacheTransportMode.values()));
			}
		}
		return CacheTransportMode.PARAM_ONLY;
	}
	
	@Override
	protected boolean isEncodeable() {
        boolean isEncodeable = true;
        switch (getCookieTransport()) {
        case PARAM_ONLY:
        	isEncodeable = true;
        	break;
        case COOKIE_ONLY:
        	isEncodeable = false;
        	break;
        case EITHER:
        	Cookie[] cookies = getRequest().getCookies();
        	isEncodeable = cookies != null && cookies.length != 0? false : true;
        	break;
        }
        LOGGER.debug("Cache id will be transferred as parameter: {}", isEncodeable);
        return isEncodeable;
	}

	/**
	 * "/a" becomes "/a?cacheid=X", "/a?x=1" becomes "/a?x=1&cacheid=X", and "/a?cacheid=old&x=1"
	 * becomes "/a?cacheid=X&x=1". A replacement starts one character past the name, skipping the
	 * '=', and ends at the next '&' or the end. A '?' at index 0 does not count, so "?x=1" gets
	 * "?cacheid=X" appended.
	 */
	protected String encodeCacheId(String url, String cacheid) {
		StringBuilder urlBuilder = new StringBuilder(url);
		if (cacheid != null && isEncodeable()) {
		    if (urlBuilder.indexOf("?") > 0) {
		        if (urlBuilder.indexOf("cacheid") != -1) {
		            int cacheIdParamIndex = urlBuilder.indexOf("cacheid");
		            int fromIndex = cacheIdParamIndex + "cacheid".length() + 1;
		            int endIndex = urlBuilder.indexOf("&", fromIndex) > 0 ? urlBuilder.indexOf("&", fromIndex) : urlBuilder.length();
		            urlBuilder.replace(fromIndex, endIndex, cacheid);
		        } else {
		            urlBuilder.append("&").append("cacheid").append("=").append(cacheid);
		        }
		    } else {
		        urlBuilder.append("?").append("cacheid").append("=").append(cacheid);
		    }		            
		}
		return urlBuilder.toString();
	}

}
