/*
 * Builds one log-context (NDC) string for a request out of key=value pairs, each followed by the
 * configured delimiter. The fixed keys (appID, tenantId, SESSIONID, requestID, UA, referer, URL,
 * TS, REMOTEADDRESS, X-Forwarded-For) are each left out when named in the do-not-log set. The
 * session attributes and request values named in the configured lists are not checked against that
 * set. Subclasses may override isMemCacheEnabled, which decides where the session id comes from,
 * and getXForwardedIP.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractNDCBuilder implements NDCBuilder {
	
	private static final Logger logger = Logger.getLogger(AbstractNDCBuilder.class);
	/**
	 * Builds the NDC from the app id, tenant id, session id, the configured
	 * session and request parameters, request id, user agent, referer,
	 * URL, timestamp, remote address and forwarded IP,
	 * skipping the keys in the do-not-log list.
	 */
	@Override
	public  String buildNDC(ServletRequest request) {

		// A new builder on each call, so one instance can serve concurrent requests without shared
		// state.
		StringBuilder buf = new StringBuilder();
		// The cast comes before the null check, so a null request gets through and yields an empty
		// string.
		HttpServletRequest req = (HttpServletRequest)request;

		if (req != null) {

			// getSession(false) does not create a session; with no session, the session id and
			// session attributes are skipped.
			HttpSession session = req.getSession(false);
			
			// The appID pair is written even when the parameter is absent, as "appID=null",
			// because appendValue appends the object as text.
			appendAppID(req, buf);
			
			Set<String> doNotLogList = MiddlewareValidationListener.getDoNotLogList();
			
			String tenantId = MiddlewareMBaasUtils.getMBAASTenantId();
			if(StringUtils.isNotBlank(tenantId) && !doNotLogList.contains("tenantId")) {
				appendValue(buf, "tenantId", tenantId);
			}
			
			if (session != null) {
				
				appendSessionID(request, buf);
				
				// Only attributes that exist in the session are logged; missing names are skipped
				// silently.
				for (String s: MiddlewareValidationListener.getLogSpecificParamSession()) {
					Object attribute;
					if ((attribute = session.getAttribute(s)) != null)
						appendValue(buf, s, attribute);
				}
			}
			for (String s : MiddlewareValidationListener.getLogSpecificParamRequest()) {
				String param;
				// A header wins over a request parameter of the same name, so a configured name
				// sent both ways is logged once, with the header value.
				if ((param = req.getHeader(s)) != null ) {
					appendValue(buf, s, param);
				} else if ((param = req.getParameter(s)) != null) {
					appendValue(buf, s, param);
				}
			}
			
			appendRequestId(buf, req);
			if(!doNotLogList.contains("UA")) {
				String userAgent = req.getHeader("user-agent");
				// A missing header is logged as "NA" rather than being left out, so the key always
				// appears unless excluded.
				userAgent = (userAgent != null) ? userAgent : "NA";
				appendValue(buf, "UA", userAgent);
			}
			if(!doNotLogList.contains("referer")) {
				String referer = req.getHeader("referer");
				referer = (referer != null) ? referer : "NA";
				appendValue(buf, "referer", referer);
			}
			if(!doNotLogList.contains("URL")) {
				String buildurl = buildURL(req);
				buildurl = (buildurl == null) ? "" : buildurl; 
				appendValue(buf, "URL", buildurl);
			}
			if(!doNotLogList.contains("TS")) {
				// TS is the epoch time in milliseconds at the moment the NDC is built, not when
				// the request arrived.
				appendValue(buf, "TS", System.currentTimeMillis());
			}
			if(!doNotLogList.contains("REMOTEADDRESS")) {
				appendValue(buf, "REMOTEADDRESS", request.getRemoteAddr());
			}
			
			// The forwarded IP is written directly rather than through appendValue, so it ends the
			// string with no delimiter after it, and an absent header shows as "null".
			appendForwardedIP(request, buf);

		
		}

		String retString = buf.toString();
		// toString has already copied the contents, so clearing the builder does not affect the
		// returned string.
		buf.delete(0, buf.length()); // cleanup buf
		
		return retString;
	}
	
	/**
	 * In memcache mode the id logged is the hash code of the "cacheid" request attribute, so that
	 * attribute must be set. Otherwise the container session id is used, and a session must exist,
	 * which buildNDC ensures before calling.
	 */
	public void appendSessionID(ServletRequest request, StringBuilder buf){
		if(isMemCacheEnabled())
		{
			if(!MiddlewareValidationListener.getDoNotLogList().contains("SESSIONID"))
			{
				appendValue(buf, "SESSIONID", request.getAttribute("cacheid").hashCode());
			}
		}
		else
		{
			HttpSession session = ((HttpServletRequest)request).getSession(false);
			if(!MiddlewareValidationListener.getDoNotLogList().contains("SESSIONID"))
			{
				appendValue(buf, "SESSIONID", session.getId());
			}
		}
	}

	public void appendForwardedIP(ServletRequest request, StringBuilder buf)
	{
		if(!MiddlewareValidationListener.getDoNotLogList().contains("X-Forwarded-For"))
		{
			buf.append("X-Forwarded-For").append("=")
			.append(getXForwardedIP((HttpServletRequest)request));
		}
	}
	
	public void appendAppID(ServletRequest request, StringBuilder buf) {

		String appId = request.getParameter("appID");
		if(!MiddlewareValidationListener.getDoNotLogList().contains("appID")) {
			appendValue(buf, "appID", appId);
		}
	
	}
	/**
	 * The request id is still written to the debug log even when it is excluded from the NDC.
	 */
	public void appendRequestId(StringBuilder buf,HttpServletRequest req){
		String requestID=MiddlewareUtils.getRequestId(req);
		logger.debug("Request Id : "+requestID);
		if(!MiddlewareValidationListener.getDoNotLogList().contains("requestID")) {
			appendValue(buf, "requestID", requestID);
		}
	}
	
	
	/**
	 * Method to know whether the server mode is in memcache mode or not.
	 */
	protected boolean isMemCacheEnabled(){
		return EnvironmentFactory.getEnvironment().isMemCacheEnabled();
	}
	
	/**
	 * Method to get the first address of the X-Forwarded-For request header
	 * @param request
	 * @return
	 */
	protected String getXForwardedIP(HttpServletRequest request) {
		String xff = request.getHeader("X-Forwarded-For");
		if (xff != null) {
			return xff.split("[\\s,]+")[0];
		} else {
			return null;
		}
	}

	/**
	 * Convenience method to format the key/value pairs for ndc
	 * 
	 * @param buf
	 * @param key
	 * @param value
	 */
	protected static void appendValue(StringBuilder buf, String key, Object value) {
		// Each pair carries its own trailing delimiter, e.g. with a delimiter of ";" the key UA
		// and value curl give "UA=curl;".
		buf.append(key).append("=").append(value)
				.append(MiddlewareValidationListener.getNDCdelimiter());
	}

	private String buildURL(HttpServletRequest req) {

		String reqUri = req.getRequestURL().toString();
		String queryString = req.getQueryString();

		if (queryString != null) {
			reqUri += "?" + queryString;
		}
		return reqUri;

	}

}
