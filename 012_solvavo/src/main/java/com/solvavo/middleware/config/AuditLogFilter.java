/*
 * Logs a per-request audit record when debug logging is on for this class's logger, then hands the
 * request down the filter chain. getServiceDetails reads the parsed request data that an earlier
 * step stored as the "requestdata" attribute. getUserDetails adds the caller's remote address and
 * a user id taken from an authorization token header. Both write into one map, which is logged as
 * a single structured MapMessage.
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

import org.apache.log4j.Logger;
import org.apache.logging.log4j.message.MapMessage;

/**
 * Audit Log filter helps to debug the services
 */

@IntegrationCustomFilter(filterOrder = 201, servletNames = {"MWServlet", "AppServices", "AppMetadataServices"})
public class AuditLogFilter implements Filter {

    // This logger's level decides whether auditing happens; LoggerObserver changes it at runtime
    // by looking up this class's name.
    private static final Logger LOGGER = Logger.getLogger(AuditLogFilter.class);

    public void init(FilterConfig filterConfig) throws ServletException {
        // No Impacts
    }

    public void destroy() {
        // No Impacts
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Building the map is skipped entirely when debug is off, so the usual path costs only
        // this check.
        if (LOGGER.isDebugEnabled()) {
            // The cast requires an HTTP request; the filter is registered only for the named
            // servlets.
            logAllDetails((HttpServletRequest) request);
        }
        chain.doFilter(request, response);
    }

    private void logAllDetails(HttpServletRequest request) {
        Map<String, String> auditInfo = new HashMap<>();
        getServiceDetails(request, auditInfo);
        getUserDetails(request, auditInfo);
        LOGGER.debug(new MapMessage(auditInfo));
    }

    private static void getServiceDetails(HttpServletRequest request, Map<String, String> auditInfo) {
        // Requires that an earlier step stored a RequestData under "requestdata"; if the attribute
        // is absent the next line fails.
        RequestData requestData = (RequestData)request.getAttribute("requestdata");
        // The "Service Id" entry takes the app id and "Operation Id" takes the service id; the
        // labels, not the getter names, are what appear in the log.
        String serviceId = requestData.getAppId();
        auditInfo.put("Service Id", serviceId);

        String operationId = requestData.getServiceId();
        auditInfo.put("Operation Id", operationId);

        String objectID = requestData.getObjectId();
        // Optional fields are added only when present, so a missing entry in the log means the
        // value was null.
        if (objectID != null) {
            auditInfo.put("Object Id", objectID);
        }

        String requestedMethod = requestData.getRequestedMethod();
        if (requestedMethod != null) {
            auditInfo.put("Requested Method", requestedMethod);
        }

        AppVersion appVersion = requestData.getAppVersion();
        if (appVersion != null) {
            String version = appVersion.getVersion();
            auditInfo.put("Service Version", version);
        }
    }

    private static void getUserDetails(HttpServletRequest request, Map<String, String> auditInfo) {
        String clientIP = request.getRemoteAddr();
        auditInfo.put("Client Address", clientIP);

        // Null when the header is absent or the token cannot be read, in which case no "User Id"
        // entry is written.
        String userId  = getUserId(request);
        if(userId != null)
            auditInfo.put("User Id", userId);
    }

    private static String getUserId(HttpServletRequest request) {
        try {
            String cliamsToken = request.getHeader("X-Kony-Authorization");
            if (cliamsToken == null) {
                return null;
            }
            // Any failure while deserializing a malformed token is swallowed, so a bad header
            // never stops the request from being logged or forwarded.
            return TokenSerDe.deserializeToken(cliamsToken).getUserId();
        } catch (Exception e) {
            //ignore any exception
            return null;
        }
    }
}
