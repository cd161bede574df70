/*
 * Logs audit details for requests at filter order 201, but only when debug logging is enabled for
 * this class. Service details are read from the RequestData object stored in the request, and
 * caller details from the remote address and an authorization token. They are gathered into one
 * map and written as a single MapMessage, after which the request always continues down the chain.
 */
package com.solvavo.middleware.config;

import com.wellato.api.auth.jwt.common.TokenSerDe;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.MapMessage;

/**
 * A servlet filter which logs audit information.
 * Currently it does not log any event level audit information.
 * Logs in given format.
 * key1=value1,	key2=value2
 */
@IntegrationCustomFilter(filterOrder = 201, servletNames = {"MWServlet", "AppServices",
        "AppMetadataServices"}, defaultFilter = true)

public class AuditLogFilter implements Filter {
    
    private static final Logger LOGGER = LogManager.getLogger(AuditLogFilter.class);
    
    @Override
    public void init(FilterConfig config) throws ServletException {
        // NA
    }
    
    @Override
    public void destroy() {
        // NA
    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) // NOPMD
        throws IOException, ServletException {                                               // NOPMD
        // The check avoids building the map when debug is off; LoggerObserver switches this
        // class's level through the LOG_AUDIT_INFO property.
        if (LOGGER.isDebugEnabled()) {
        	// The cast assumes the servlet container passes HTTP requests.
        	logAllDetails((HttpServletRequest) request);
        }
        // Runs whether or not auditing happened, so logging never blocks the request.
        chain.doFilter(request, response);
    }
    
    private void logAllDetails(HttpServletRequest request) {
        // A HashMap gives no fixed key order in the logged output.
        Map<String, String> auditInfo = new HashMap<>();
        
        getServiceDetails(request, auditInfo);
        getUserDetails(request, auditInfo);

        LOGGER.debug(new MapMessage(auditInfo));
    }

    private static void getServiceDetails(HttpServletRequest request, Map<String, String> auditInfo) {
        // Requires a RequestData stored under the attribute requestdata; the code reads it without
        // a null check.
        RequestData requestData = (RequestData) request.getAttribute("requestdata");
        
        String serviceId = requestData.getAppId(); //service id
        // Service Id and Operation Id are put even when null, while the remaining keys are added
        // only when a value is present.
        auditInfo.put("Service Id", serviceId);
        
        String operationId = requestData.getServiceId(); //operation id
        auditInfo.put("Operation Id", operationId);
        
        String objectID = requestData.getObjectId();
        if (objectID != null) {
        auditInfo.put("Object Id", objectID);}
        
        String requestedMethod = requestData.getRequestedMethod(); //HTTPMETHOD POST/GET
        if (requestedMethod != null) {
        auditInfo.put("Requested Method", requestedMethod);}
        
        AppVersion appVersion = requestData.getAppVersion();
        if (appVersion != null) {
        String version = appVersion.getVersion();
        auditInfo.put("Service Version", version);}
    }
    
    private static void getUserDetails(HttpServletRequest request, Map<String, String> auditInfo) {
        // This is the address of the immediate peer as seen by the container.
        String clientIP = request.getRemoteAddr();
        auditInfo.put("Client Address", clientIP);
        
        // The User Id entry is left out when no user can be found in the token.
        String userId = getUserId(request);
        if (userId != null) {
        auditInfo.put("User Id", userId);}
    }

    // Reads the user id from the X-Kony-Authorization header by deserializing it with TokenSerDe.
    // Any exception, such as a malformed token, is swallowed and yields null, so a bad token never
    // fails the request or the audit log.
    private static String getUserId(HttpServletRequest request) {
        try {
            String claimsToken = request.getHeader("X-Kony-Authorization");
            if (claimsToken == null)    //no claims token, no user
                return null;
            return TokenSerDe.deserializeToken(claimsToken).getUserId();

        } catch (Exception e) { //NOPMD
            return null;
        }
    }
}
