/*
 * Merges the Cookie header of the incoming request with a Cookie entry from a supplied header map.
 * It splits the merged string into pieces and records each named cookie on the request's existing
 * session as an EIS cookie. Domain, path and secure attributes within a piece change how that
 * cookie is stored, and a cacheid cookie is dropped.
 */
package com.solvavo.middleware.utilities;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.session.Session;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CookieUtils {
	Logger logger = Logger.getLogger(CookieUtils.class);
	private boolean isDebug = logger.isDebugEnabled();
	/**
	 * The same "; " separator joins the two sources and later splits the merged string into
	 * pieces.
	 */
	private final String COOKIE_SEPERATOR = "; ";
	
	SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
	
	public void checkCookiesInRequest(DataControllerRequest dcRequest, Map<String,String> headerMap){
		String hcookie = dcRequest.getHeader("Cookie");
	    String rcookie = headerMap.get("Cookie");
	    
	    String kookie = "";
	    // When only one source is non-blank, that source is used. When both are blank, kookie
	    // stays empty and nothing is stored.
	    if(StringUtils.isBlank(hcookie) && (StringUtils.isNotBlank(rcookie))){
	    	kookie = rcookie;
	    	
	    }else if((StringUtils.isNotBlank(hcookie)) && (StringUtils.isBlank(rcookie))){
	    	kookie = hcookie;
	    	
	    }else if((StringUtils.isNotBlank(hcookie)) && (StringUtils.isNotBlank(rcookie))){
	    	
	    	// check whether ";" at the end of cookie string other wise append  
	    	kookie = (hcookie.trim().endsWith(";") ? (hcookie.trim() + " " + rcookie) : (hcookie + COOKIE_SEPERATOR + rcookie));
	    }
	    
	   	    
	    if (StringUtils.isNotBlank(kookie)) {
	    	
	    	Session session = dcRequest.getSession(false);
        	
        	String[] cookies = kookie.split(COOKIE_SEPERATOR);
        	
	        for(String cookie : cookies) {     
	        	parseCookieString(cookie,session);
	        }
	    }
	}

	private void parseCookieString(String cookies, Session session) {
			
		// Regex will find cookie key, value with matching groupIndex 1,2
		Pattern cookiePattern = Pattern.compile("([^=]+)=([^\\;]*);?\\s?");
		Matcher matcher = cookiePattern.matcher(cookies);
		
		String cookieKey = null;
		String cookieValue = null;
		String domain = "";
		String path = "/";
		boolean secure = false;
		
		while(matcher.find())
		{
			// Cookie values are not logged
			if(isDebug) {
				logger.debug("cookie attribute: " + matcher.group(1));
			}
			
			String key = matcher.group(1);
			String value = matcher.group(2);
			
			if("domain".equalsIgnoreCase(key)) {
				domain = value;
			} else if("path".equalsIgnoreCase(key)) {
				path = value;
			} else if("secure".equalsIgnoreCase(key)) {
				// Boolean.valueOf gives true only for "true" in any letter case; any other value
				// leaves secure false.
				secure = Boolean.valueOf(value);
			} else if("cacheid".equalsIgnoreCase(key)) {
					// the cacheid cookie is ignored
			}else {
				// If a piece holds several plain pairs, the last one wins.
				cookieKey = key;
				cookieValue = value;
			}
		}
		
		if (StringUtils.isNotBlank(cookieKey) && StringUtils.isNotBlank(cookieValue)) {
			// Because path starts as "/", the first branch is taken unless a path attribute with a
			// blank value clears it while domain is also blank.
			if (StringUtils.isNotBlank(domain) || StringUtils.isNotBlank(path)) {
				session.addEISCookie(cookieKey, cookieValue, path, domain, secure);
			}
			else {
				session.addEISCookie(cookieKey, cookieValue);
			}
		}

	}
}
