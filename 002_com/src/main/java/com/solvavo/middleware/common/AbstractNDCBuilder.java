/*
 * Fills the logging diagnostic context for one request so that later log lines carry tenant,
 * session, header, parameter, client and URL values. buildNDC drives all the steps. Subclasses can
 * override the protected helpers to change the tenant, forwarded IP or URL entries on their own.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.TenantUtilities;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

@SuppressWarnings("squid:S3725")
public abstract class AbstractNDCBuilder implements NDCBuilder
{
    protected AbstractNDCBuilder() {
    }

    @Override
    public void buildNDC(final ServletRequest request) {

        // The cast comes before the null check, so a non-HTTP request throws ClassCastException,
        // while a null one passes the cast and skips every step.
        final HttpServletRequest req = (HttpServletRequest)request;
        if (null != req) {
            if (TenantUtilities.isMultiTenant()) {
                appendTenantIdentifier(request);
            }

            // getSession(false) means building the context never creates a session.
            final HttpSession session = req.getSession(false);
            if (null != session) {
                DiagnosticContextHelper.logSessionParams(session::getAttribute);
            }
            // For each key a header wins over a request parameter of the same name; the parameter
            // is used only when the header is absent.
            DiagnosticContextHelper.logRequestParams(key -> {
                String value = req.getHeader(key);
                value = (null == value) ? req.getParameter(key) : value;
                return value;
            });
            DiagnosticContextHelper.logCustomDiagnosticContext("UA",() -> req.getHeader("user-agent"));
            DiagnosticContextHelper.logCustomDiagnosticContext("referer",() -> req.getHeader("referer"));
            DiagnosticContextHelper.logCustomDiagnosticContext("URL",() -> buildURL(req));
            DiagnosticContextHelper.logCustomDiagnosticContext("TS",() -> String.valueOf(System.currentTimeMillis()));
            DiagnosticContextHelper.logCustomDiagnosticContext("REMOTEADDRESS",request::getRemoteAddr);
            appendForwardedIP(request);
        }
    }

    protected void appendTenantIdentifier(final ServletRequest request) {
        final TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(request);
        DiagnosticContextHelper.logCustomDiagnosticContext("TENANTENVID", tenantBean::getTenantIdentifier);
    }

    protected void appendForwardedIP(final ServletRequest request)
    {
        DiagnosticContextHelper.logCustomDiagnosticContext("X-Forwarded-For",() -> getXForwardedIP((HttpServletRequest)request));
    }

    /**
     * Returns the first address in the header, splitting on whitespace and commas: "a, b" gives
     * "a". An empty header, or one that starts with a comma, gives "". A missing header gives
     * null.
     */
    protected String getXForwardedIP(final HttpServletRequest request) {
        final String xff = request.getHeader("X-Forwarded-For");
        if (null != xff) {
            return xff.split("[\\s,]+")[0];
        }
        return null;
    }

    /**
     * getRequestURL excludes the query, so it is added back after "?" when one exists.
     */
    protected String buildURL(final HttpServletRequest req) {
        String reqUri = req.getRequestURL().toString();
        final String queryString = req.getQueryString();
        if (queryString != null) {
            reqUri = reqUri + "?" + queryString;
        }
        return reqUri;
    }
}
