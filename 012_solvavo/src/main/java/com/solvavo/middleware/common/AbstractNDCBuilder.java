package com.solvavo.middleware.common;

import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Abstract base class for NDCBuilder that provides common functionality
 * shared by NDC builder implementations.
 */
public abstract class AbstractNDCBuilder implements NDCBuilder {

    /**
     * Entry names of fields that are never added to the diagnostic context; each check below looks
     * up one fixed, case-sensitive name such as "UA" or "SESSIONID".
     */
    protected final Set<String> DO_NOT_LOG_LIST = new HashSet<>();
    protected final Set<String> LOG_SPECIFIC_PARAM_REQUEST = new HashSet<>();
    protected final Set<String> LOG_SPECIFIC_PARAM_RESPONSE = new HashSet<>();
    protected final Set<String> LOG_SPECIFIC_PARAM_SESSION = new HashSet<>();

    /**
     * Constructor initializes common configuration from MiddlewareUtils.
     * Subclasses should call super() to initialize these fields.
     */
    protected AbstractNDCBuilder() {
        // Filled once per instance from comma-separated properties with blanks removed, so an
        // unset property leaves the set empty and a repeated name collapses to one entry.
        DO_NOT_LOG_LIST.addAll(MiddlewareUtils.splitAndRemoveBlank("do.not.log", ","));
        LOG_SPECIFIC_PARAM_SESSION
                .addAll(MiddlewareUtils.splitAndRemoveBlank("log.specific.session.attribute", ","));
        LOG_SPECIFIC_PARAM_REQUEST
                .addAll(MiddlewareUtils.splitAndRemoveBlank("log.specific.request.header.parameter", ","));
        LOG_SPECIFIC_PARAM_RESPONSE.addAll(MiddlewareUtils.splitAndRemoveBlank("log.specific.response.header", ","));
    }

    /**
     * Default implementation that appends common NDC values for HTTP requests.
     * Subclasses can call this method and then add their specific implementation
     * or override this method if the standard behavior is not sufficient.
     */
    @Override
    public void buildNDC(ServletRequest request) {
        // The cast runs before the null check, so a non-HTTP request fails here with
        // ClassCastException; a null request skips all logging.
        HttpServletRequest req = (HttpServletRequest) request;
        if (req != null) {
            appendAppID(req);
            appendSessionID(request);

            // Only in multi-tenant mode, where a "tenantBean" request attribute is expected; a
            // missing attribute would throw NullPointerException in appendTenantIdentifier.
            if (TenantUtilities.isMultiTenant()) {
                appendTenantIdentifier(request);
            }

            // Passing false keeps logging from creating a session for requests that have none.
            HttpSession session = req.getSession(false);
            if (session != null) {
                // Names listed here are logged even when they also appear in DO_NOT_LOG_LIST,
                // because the exclusion list is not consulted.
                for (String s : LOG_SPECIFIC_PARAM_SESSION) {
                    Object attribute;
                    if ((attribute = session.getAttribute(s)) != null) {
                        appendValue(s, attribute);
                    }
                }
            }

            for (String s : LOG_SPECIFIC_PARAM_REQUEST) {
                String param;
                // A header takes precedence over a request parameter of the same name; only one
                // value is logged per name.
                if ((param = req.getHeader(s)) != null) {
                    appendValue(s, param);
                } else if ((param = req.getParameter(s)) != null) {
                    appendValue(s, param);
                }
            }

            if (!DO_NOT_LOG_LIST.contains("UA")) {
                String userAgent = req.getHeader("user-agent");
                // A missing header is logged as "NA", not as "null", so absence can be told apart
                // from an empty value.
                userAgent = userAgent != null ? userAgent : "NA";
                appendValue("UA", userAgent);
            }
            if (!DO_NOT_LOG_LIST.contains("referer")) {
                String referer = req.getHeader("referer");
                referer = referer != null ? referer : "NA";
                appendValue("referer", referer);
            }
            if (!DO_NOT_LOG_LIST.contains("URL")) {
                String buildurl = buildURL(req);
                buildurl = buildurl == null ? "" : buildurl;
                appendValue("URL", buildurl);
            }
            if (!DO_NOT_LOG_LIST.contains("TS")) {
                // Epoch milliseconds at the time the context is built, not at request arrival.
                appendValue("TS", System.currentTimeMillis());
            }
            if (!DO_NOT_LOG_LIST.contains("REMOTEADDRESS")) {
                appendValue("REMOTEADDRESS", request.getRemoteAddr());
            }

            // Called last, after all other fields; it does its own exclusion check.
            appendForwardedIP(request);
        }
    }

    /**
     * Appends the session ID to the NDC context.
     *
     * @param request the servlet request
     */
    public void appendSessionID(ServletRequest request) {
        // With memcache the servlet session is not used; the hash of the "cacheid" attribute is
        // logged instead, and a missing attribute throws NullPointerException.
        if (isMemCacheEnabled()) {
            if (!DO_NOT_LOG_LIST.contains("SESSIONID")) {
                appendValue("SESSIONID", request.getAttribute("cacheid").hashCode());
            }
        } else {
            HttpSession session = ((HttpServletRequest) request).getSession(false);
            if (session != null) {
                if (!DO_NOT_LOG_LIST.contains("SESSIONID")) {
                    appendValue("SESSIONID", session.getId());
                }
            }
        }
    }

    /**
     * Appends the tenant identifier to the NDC context.
     *
     * @param request the servlet request
     */
    protected void appendTenantIdentifier(ServletRequest request) {
        TenantBean tenantBean = (TenantBean) request.getAttribute("tenantBean");
        appendValue("TENANTENVID", tenantBean.getTenantIdentifier());
    }

    /**
     * Appends the X-Forwarded-For IP to the NDC context.
     *
     * @param request the servlet request
     */
    protected void appendForwardedIP(ServletRequest request) {
        // When no X-Forwarded-For header is present the value is logged as the string "null".
        if (!DO_NOT_LOG_LIST.contains("X-Forwarded-For")) {
            appendValue("X-Forwarded-For", getXForwardedIP((HttpServletRequest) request));
        }
    }

    /**
     * Appends the application ID to the NDC context.
     *
     * @param req the servlet request
     */
    protected void appendAppID(ServletRequest req) {
        // Without a "requestdata" attribute nothing is logged, not even a placeholder.
        if (req.getAttribute("requestdata") != null) {
            String appId = ((RequestData) req.getAttribute("requestdata")).getAppId();
            if (!DO_NOT_LOG_LIST.contains("appID")) {
                appendValue("appID", appId);
            }
        }
    }

    /**
     * Checks if memory cache is enabled.
     *
     * @return true if memcache is enabled
     */
    protected boolean isMemCacheEnabled() {
        return EnvironmentFactory.getEnvironment().isMemCacheEnabled();
    }

    /**
     * Extracts the client IP address from the X-Forwarded-For header.
     * Returns the first IP address in the chain which is the original client.
     *
     * @param request the HTTP servlet request
     * @return the client IP address, or null if header is not present
     */
    protected String getXForwardedIP(HttpServletRequest request) {
        String xff = request.getHeader("X-Forwarded-For");
        if (xff != null) {
            // X-Forwarded-For can contain multiple IPs separated by commas or spaces
            // The first IP is the original client IP
            return xff.split("[\\s,]+")[0];
        }
        return null;
    }

    /**
     * Appends a key-value pair to the diagnostic context.
     *
     * @param key the key
     * @param value the value (null values are converted to "null" string)
     */
    protected static void appendValue(String key, Object value) {
        // Null becomes the literal "null" so addCustomFields always receives a string.
        if (value == null) {
            value = "null";
        }
        DiagnosticContext.addCustomFields(key, value.toString());
    }

    /**
     * Builds the request URL including query string if present.
     *
     * @param req the HTTP servlet request
     * @return the complete URL
     */
    protected String buildURL(HttpServletRequest req) {
        String reqUri = req.getRequestURL().toString();
        String queryString = req.getQueryString();
        if (queryString != null) {
            // For "/app/x" with query "a=1&b=2" the result is the full request URL followed by
            // "?a=1&b=2".
            reqUri += "?" + queryString;
        }
        return reqUri;
    }
}
