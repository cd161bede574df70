/*
 * Adds CORS headers to responses when the CORS_ENABLED environment setting is "true"; otherwise
 * requests pass straight through. The allow-origin property picks the mode: "ALL" sends "*",
 * "NONE" sends no CORS headers, "ECHO" returns the request's Origin filtered by an optional
 * whitelist, and any other value is sent as given. When the chain throws something other than a
 * ServletException or IOException, the failure is written as a JSON error body with status 200.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Filter adding CORS (Cross Origin Resource Sharing) HTTP headers to responses.
 * 
 */

public class AddAdditionalResponseHeaderAttribute implements Filter{

	private static final Logger LOGGER =
		      Logger.getLogger(AddAdditionalResponseHeaderAttribute.class);

	/**
	 * Set by init and exposed through the accessors; the filtering logic never reads it.
	 */
	private FilterConfig filterConfig = null;
	
	/**
	 * This method takes care of adding the http headers to the response object associated.
	 * Depending on configuration it adds Access-Control-Allow-Origin, Access-Control-Allow-Credentials,
	 * Vary, Access-Control-Allow-Headers and Access-Control-Allow-Methods.
	 * 
	 * @param request
	 * @param hsr
	 * @throws IOException
	 * @throws ServletException
	 */
	private void doBeforeProcessing(ServletRequest request , HttpServletResponse hsr) throws IOException, ServletException {

		LOGGER.debug("CORS Filter/AddAdditionalResponseHeaderAttribute:DoBeforeProcessing - adding \n"+
				"Access-Control-Allow-Origin : *\n"+
				"Access-Control-Allow-Headers : Content-Type");

		HttpServletRequest req = (HttpServletRequest) request;
		// With the property unset, the mode defaults to "ALL", i.e. "*".
		String allowOriginPropValue = ConfigUtility.getProperty("KONY_SERVER_ACCESS_CONTROL_ALLOW_ORIGIN", "ALL");
		// "NONE", in any case, suppresses every CORS header, including Allow-Methods.
		if (!"NONE".equalsIgnoreCase(allowOriginPropValue)) {
			String allowOriginHeaderValue = allowOriginPropValue;
			if ("ALL".equalsIgnoreCase(allowOriginPropValue)) {
				allowOriginHeaderValue = "*";
			}
			else if ("ECHO".equalsIgnoreCase(allowOriginPropValue)) {
				String originReqHeader = req.getHeader("Origin");
				String whiteListDomains = ConfigUtility.getProperty("KONY_SERVER_ALLOW_ORIGIN_ECHO_WHITELIST", "");		
				// A null result means the origin was not whitelisted, and the header is then left
				// out by the blank check below.
				allowOriginHeaderValue = whiteListAllowOriginHeader(originReqHeader, whiteListDomains);
			}
			
			if (StringUtils.isNotBlank(allowOriginHeaderValue)) {
				hsr.addHeader("Access-Control-Allow-Origin", allowOriginHeaderValue);
			}
			
			if (!"*".equals(allowOriginHeaderValue)) {
				String allowCredentialsHeader = ConfigUtility.getProperty("KONY_SERVER_ACCESS_CONTROL_ALLOW_CREDENTIALS", "true");
				// Here "NONE" is compared case-sensitively, unlike the allow-origin setting.
				if (!"NONE".equals(allowCredentialsHeader)) {
					hsr.addHeader("Access-Control-Allow-Credentials", allowCredentialsHeader);
				}
				
				String varyHeader = ConfigUtility.getProperty("KONY_SERVER_ACCESS_CONTROL_VARY_HEADER", "Origin");
				if (!"NONE".equals(varyHeader)) {
					hsr.addHeader("Vary", varyHeader);
				}
			}
			
			// The headers a preflight asks for are echoed back verbatim, so any requested header
			// is allowed.
			String accessControlRequestHeaders = req.getHeader("Access-Control-Request-Headers");
			if (StringUtils.isNotBlank(accessControlRequestHeaders)) {
				hsr.addHeader("Access-Control-Allow-Headers", accessControlRequestHeaders);
			}

			// The method list is fixed and is sent whatever method was requested.
			hsr.addHeader("Access-Control-Allow-Methods", "GET, HEAD, POST, TRACE, OPTIONS");
		}
	}

	public String whiteListAllowOriginHeader(String originReqHeader, String whiteListDomains) {
		// If a list of whitelisted domains are specified, then Access-Control-Allow-Origin header has to be within the whitelist.
		// If not domain list is speccified, then echo back whatever we got in Origin Request Header.
		if (StringUtils.isNotBlank(whiteListDomains)) {
			if (originReqHeader != null
					&& Arrays.asList(StringUtils.split(whiteListDomains.toLowerCase(), ",")).contains(originReqHeader.toLowerCase())) {
				return originReqHeader;
			}
			return null;
		}
		return originReqHeader;
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		/*CORS headers are added only if CORS is enabled in the configuration*/
		LOGGER.debug("CORS Filter/AddAdditionalResponseHeaderAttribute:doFilter() -- start");
		if("true".equalsIgnoreCase(Environment.ENV_COFIG_PROPS.CORS_ENABLED.getConfigValue())){
			HttpServletResponse hsr = (HttpServletResponse) response;
			// Headers are added before the chain runs, so they are in place before downstream code
			// commits the response.
			doBeforeProcessing(request, hsr);
			try {
				chain.doFilter(request, hsr);
			} catch (Throwable t) {
				LOGGER.error("Exception found in AddAdditionalResponseHeaderAttribute filter chain.", t);
				DataAccessException dae = null;
				// Servlet and I/O failures propagate to the container; anything else is wrapped so
				// it can be rendered as JSON.
				if (t instanceof ServletException || t instanceof IOException) {
					//Allowing these exceptions to be propagated
					throw t;
				} else {
					dae = new DataAccessException(t);
				}

				PrintWriter out = null;
				HttpServletResponse httpServletResponse = (HttpServletResponse) response;
				JSONObject jsonObject = dae.getJson(null);
				// The error is reported in the JSON body while the HTTP status stays 200.
				httpServletResponse.setStatus(HttpServletResponse.SC_OK);
				String responseString = jsonObject.toString();
				out = response.getWriter();
				out.print(responseString);
				LOGGER.error("error", t);
			}
		} else {
			// With CORS disabled, the response is left untouched and exceptions propagate
			// unchanged.
			chain.doFilter(request, response);
		}
		 LOGGER.debug("CORS Filter/AddAdditionalResponseHeaderAttribute:doFilter() -- end");
	}

	public FilterConfig getFilterConfig() {
		return filterConfig;
	}

	public void setFilterConfig(FilterConfig filterConfig) {
		this.filterConfig = filterConfig;
	}

	public void destroy() {}

	public void init(FilterConfig filterConfig) {
		LOGGER.debug("CORS Filter/AddAdditionalResponseHeaderAttribute:Initializing filter");
		this.filterConfig = filterConfig;
		
	}

}
