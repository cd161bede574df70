/*
 * Servlet filter that, only when debug logging is on, gathers service and caller details for the
 * current request into a key/value map and writes it as one structured debug message. Logging
 * happens before the request goes on down the chain. The service details come from a parsed
 * request object stored as a request attribute, and the caller details come from the remote
 * address and a token header. Missing optional values are left out of the map rather than stored
 * as null.
 */
package com.solvavo.middleware.config;

import com.wellato.api.auth.jwt.common.TokenSerDe;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.AbstractFilter;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.message.MapMessage;

/**
 * Registers the filter at order 201 for the three listed servlets, so it runs on every request
 * those servlets receive.
 */
@IntegrationCustomFilter(
		filterOrder = 201,
		servletNames = {"MWServlet", "AppServices" ,"AppMetadataServices"},
		defaultFilter = true
)
public class AuditLogFilter extends AbstractFilter {
	private static final Logger LOGGER = Logger.getLogger(AuditLogFilter.class);
	
	@Override
	public void doFilterCore(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws Exception {
		// The details are gathered only when debug is enabled, so with debug off the filter simply
		// passes the request through.
		if (LOGGER.D().isDebugEnabled())
			logAllDetails(request);
		
		chain.doFilter(request, response);
	}
	
	private void logAllDetails(HttpServletRequest request) {
		Map<String, String> auditInfo = new HashMap<>();
		//Get details of service
		getServiceDetails(request, auditInfo);
		//Get details of the user
		getUserDetails(request, auditInfo);
		
		// MapMessage lets the logging layout render each audit entry as its own key/value field
		// instead of one formatted string.
		LOGGER.D().debugLog(Logger.T, "{}", new MapMessage(auditInfo));
	}
	
	private static void getServiceDetails(HttpServletRequest request, Map<String, String> auditInfo) {
		// Assumes an earlier step has stored the parsed request under "requestdata"; the two
		// unconditional puts below read from it directly.
		RequestData requestData = (RequestData)request.getAttribute("requestdata");
		
		// Store service id
		String serviceId = requestData.getAppId();
		// The "Service Id" entry takes the app id, and "Operation Id" takes the service id, as the
		// getters are named.
		auditInfo.put("Service Id", serviceId);
		
		// Store operation name
		String operationId = requestData.getServiceId();
		auditInfo.put("Operation Id", operationId);
		
		// Store service object name
		String objectID = requestData.getObjectId();
		if (objectID != null)
			auditInfo.put("Object Id", objectID);
		
		// Store the requested method
		String requestedMethod = requestData.getRequestedMethod();
		if (requestedMethod != null)
			auditInfo.put("Requested Method", requestedMethod);
	
		// Store version info
		AppVersion appVersion = requestData.getAppVersion();
		// Only the version string is logged, and only when version info was parsed.
		if (appVersion != null) {
			String version = appVersion.getVersion();
			auditInfo.put("Service Version", version);
		}
	}
	
	private static void getUserDetails(HttpServletRequest request, Map<String, String> auditInfo) {
		// Extract clientIP from request
		String clientIP = request.getRemoteAddr();
		auditInfo.put("Client Address", clientIP);
		
		// Extract userId from headers
		String userId = getUserId(request);
		if(userId != null)
			auditInfo.put("User Id", userId);
	}
	
	// Returns null when the header is absent or the token cannot be deserialized, so a bad token
	// leaves the audit entry without a user id instead of failing the request.
	private static String getUserId(HttpServletRequest request) { 
		try {
			String claimsToken = request.getHeader("X-Kony-Authorization");
			if (claimsToken == null) return null;

			return TokenSerDe.deserializeToken(claimsToken).getUserId();

		} catch (Exception e) {
			return null;
		}
	}
}
