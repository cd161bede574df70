/*
 * Adds per-request diagnostic fields to the logging DiagnosticContext. buildNDC records the app
 * id, the tenant identifier in multi-tenant mode, configured session attributes and request
 * values, then fixed fields for user agent, referer, URL, timestamp, remote address and forwarded
 * IP. Subclasses may override the protected steps, which all write through the static appendValue.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.solvavo.middleware.connectors.logservice.AbstractLogService;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.TenantUtilities;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 
 * Abstract NDC Builder that abstracts all the common NDC related code which may or may not be overridden
 * This class provides default implementation to get the environment specific tokens
 *
 */
public abstract class AbstractNDCBuilder implements NDCBuilder {


	/**
	 * Shared singleton supplying the session keys, request keys and DO_NOT_LOG_LIST that buildNDC
	 * reads.
	 */
	NDCLogMaps logMap = NDCLogMaps.getInstance();
	
	protected AbstractNDCBuilder(){
	}
	
	@Override
	public void buildNDC(ServletRequest request) {
		HttpServletRequest req = (HttpServletRequest) request;
		if (req != null) {
			appendAppID(req);
			if(TenantUtilities.isMultiTenant()){
				appendTenantIdentifier(request);
			}
			// getSession(false) never creates a session, so requests without one skip the session
			// attributes.
			HttpSession session = req.getSession(false);
			if (session != null) {
				for (String s : logMap.LOG_SPECIFIC_PARAM_SESSION) {
					Object attribute;
					if ((attribute = session.getAttribute(s)) != null) {
						appendValue(s, attribute);							
					}
				}

			}
			
			for (String s : logMap.LOG_SPECIFIC_PARAM_REQUEST) {
				String param;
				// A header with the key wins over a request parameter of the same name; the
				// parameter is read only when the header is absent.
				if ((param = req.getHeader(s)) != null) {
					appendValue(s, param);						
				}

				else if ((param = req.getParameter(s)) != null) {
					appendValue(s, param);						
				}
			}
			// Missing user-agent and referer headers are logged as NA, so these keys appear unless
			// listed in DO_NOT_LOG_LIST.
			if (!logMap.DO_NOT_LOG_LIST.contains("UA")) {
				String userAgent =req.getHeader("user-agent");
				userAgent = userAgent!=null?userAgent:"NA";
				appendValue("UA",userAgent);
			}

			if(!logMap.DO_NOT_LOG_LIST.contains("referer")){
				String referer = req.getHeader("referer");
				referer = referer!=null?referer : "NA";
				appendValue("referer",referer);
			}
			
			if (!logMap.DO_NOT_LOG_LIST.contains("URL")) {
				String buildurl = buildURL(req);
				buildurl = buildurl!=null?buildurl:"";
				appendValue("URL",buildurl);
			}

			if (!logMap.DO_NOT_LOG_LIST.contains("TS")) {
				appendValue("TS",System.currentTimeMillis());
			}

			if (!logMap.DO_NOT_LOG_LIST.contains("REMOTEADDRESS")) {
				appendValue("REMOTEADDRESS",request.getRemoteAddr());
			}

			appendForwardedIP(request);
		}
	}
	
	/**
	 * Unlike the other fixed fields, this one is not checked against DO_NOT_LOG_LIST.
	 */
	protected void appendTenantIdentifier(ServletRequest request){
		TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(request);
		appendValue("TENANTENVID", tenantBean.getTenantIdentifier());
	}
	
	protected void appendForwardedIP(ServletRequest request) {
		if (!logMap.DO_NOT_LOG_LIST.contains("X-Forwarded-For")) {
			appendValue("X-Forwarded-For",getXForwardedIP((HttpServletRequest) request));
		}
	}

	/**
	 * The app id comes from the RequestData stored under the requestdata attribute; without that
	 * attribute no appID field is written.
	 */
	protected void appendAppID(ServletRequest req) {
		//add app id
		if(req.getAttribute("requestdata")!=null){
			String appId = ((RequestData)req.getAttribute("requestdata")).getAppId();
			if (!logMap.DO_NOT_LOG_LIST.contains("appID")) {
				appendValue("appID",appId);
			}
		}
	}
	
	protected boolean isMemCacheEnabled(){
		return EnvironmentFactory.getEnvironment().isMemCacheEnabled();
	}

	
	protected String getXForwardedIP(HttpServletRequest request) {
		return AbstractLogService.getXForwardedIP(request);
	}
	
	/**
	 * A null value is written as the text null, so the field still appears.
	 */
	protected static void appendValue(String key, Object value) {
		if(value==null){
			value="null";
		}
		DiagnosticContext.addCustomFields(key,value .toString());		
	}
	
	protected String buildURL(HttpServletRequest req){
		String reqUri = req.getRequestURL().toString();
		String queryString = req.getQueryString();
		if (queryString != null) {
			reqUri += "?" + queryString;
		}
		return reqUri;
	}
}
