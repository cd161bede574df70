/*
 * Holds the per-request state shared by data controller request implementations: an attribute map,
 * a name-keyed cookie map and a session field. Subclasses supply parameters, the original request
 * and getSession(boolean), and this class builds on them. getServicesManager reads the current
 * app, service and version parameters, the request context stored on the servlet request, the
 * tenant bean, and the metrics and cache director attributes. It builds operation data from these
 * and hands them to MiddlewareUtils. Helpers convert servlet cookies into Apache cookie objects
 * and collect headers that a pre-processor registered on its request manager.
 */
package com.solvavo.middleware.controller.impl;

import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.middleware.api.OperationData;
import com.solvavo.middleware.api.OperationDataBuilderImpl;
import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.api.processor.HeadersHandler;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.cookie.impl.MWBasicClientCookie;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.RequestUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.cookie.Cookie;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractDataControllerRequestImpl implements DataControllerRequest{
    
    private static final Logger LOGGER = LogManager.getLogger(AbstractDataControllerRequestImpl.class);

    /**
     * Per-request attributes keyed by name; the attribute methods all read and write this one map,
     * and getServicesManager and getQueryParameter look up fixed keys in it.
     */
    protected final Map<String, Object> attributesMap = new HashMap<>();
    /**
     * Cookies keyed by name; both conversion and addCookies replace an entry when a cookie with
     * the same name arrives.
     */
    protected final Map<String, Cookie> cookies = new HashMap<>();
    protected Session session;

    public void updateOriginalRequest(Map<String, Object> map) {
    }

    @Override
    public <T> T getAttribute(String name) {
        // The cast is unchecked, so a type mismatch only fails with ClassCastException where the
        // caller assigns the result.
        return (T) attributesMap.get(name);    
    }

    @Override
    public <T> void setAttribute(String name, T val) {
        attributesMap.put(name, val);    
    }

    @Override
    public Iterator<String> getAttributeNames() {
        return attributesMap.keySet().iterator();
    }

    @Override
    public boolean containsKeyInRequestContext(String key) {
        return attributesMap.containsKey(key);
    }

    @Override
    public DataControllerRequest clone() {
	// Have to return null or implement
	return null;
    }

    @Override
    public Map<String, Cookie> getCookies() {
	return cookies;
    }

    @Override
    public Session getSession() {
        // Delegates to the subclass's getSession(boolean), asking it to create a session when none
        // exists.
        return getSession(true);
    }

    @Override
    public void setSession(Session session) {
        this.session = session;
    }

    @Override
    public ServicesManager getServicesManager() throws AppRegistryException {
	
	// The app id becomes the operation data's service id and the service id becomes its operation
	// id, as chained below.
	String appID = this.getParameter("current_appID");
	String serviceID = this.getParameter("current_serviceID");
	String apiVersion = this.getParameter("curent_apiVersion");
	HttpServletRequest originalRequest = (HttpServletRequest) getOriginalRequest();

	RequestContext requestContext = (RequestContext) RequestUtils.getAttribute( originalRequest,
		"requestcontext");
	// Without a request context, the HTTP method passed to the builder is null.
	String httpMethod = (requestContext != null)? requestContext.getRequestedMethod() :  null;

	TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromDCRequest(this);
	// Metrics bean and cache director come from attributes set earlier on this request; if they
	// are absent, null is handed on.
	MetricsBean metricsBean = (MetricsBean) this.getAttribute("metricsBean");
	OperationData operationData  = new OperationDataBuilderImpl(tenantBean.getAppCache(), httpMethod).withServiceId(appID).withOperationId(serviceID).withVersion(apiVersion).buildQuietly();
	CacheDirector cacheDirector = (CacheDirector) this.getAttribute("cacheDirector");
	return MiddlewareUtils.createServicesManager(originalRequest, tenantBean, operationData, metricsBean, cacheDirector);

    }
    
    @Override
    public String getQueryString() {
        // Null when the subclass has no original request; otherwise the servlet request's raw
        // query string.
        if(getOriginalRequest() != null) {
            return ((HttpServletRequest) getOriginalRequest()).getQueryString();
        }
        return null;
    }

    public String getQueryParameter(String key) {
        // Reads the parsed map stored under the queryparams attribute rather than the servlet
        // query string; null when that attribute is unset.
        @SuppressWarnings("unchecked")
        Map<String, String> queryParamsMap = (Map<String, String>) this.getAttribute("queryparams");
        return queryParamsMap != null ? queryParamsMap.get(key) : null;
    }
    
    protected void extractCookiesAndConvertToApacheCookies(javax.servlet.http.Cookie[] servletCookies) {
        if (servletCookies != null && servletCookies.length > 0) {
            for (javax.servlet.http.Cookie cookie : servletCookies) {

                MWBasicClientCookie apacheCookie = new MWBasicClientCookie(cookie.getName(), cookie.getValue());
                apacheCookie.setComment(cookie.getComment());
                apacheCookie.setDomain(cookie.getDomain());
                // Only a positive max age gets an expiry date; zero or negative leaves the Apache
                // cookie without one. For max age 3600 the expiry is now plus 3,600,000 ms.
                if (cookie.getMaxAge() > 0) {
                    apacheCookie.setExpiryDate(getExpiryDateForMaxAge(cookie.getMaxAge()));
                }

                apacheCookie.setPath(cookie.getPath());
                apacheCookie.setSecure(cookie.getSecure());
                apacheCookie.setVersion(cookie.getVersion());

                // A later servlet cookie with the same name replaces an earlier one.
                this.cookies.put(apacheCookie.getName(), apacheCookie);

            }
        }
    }

    protected void addCookies(Map<String, Cookie> cookiesMap) {
        if (cookiesMap != null && !cookiesMap.isEmpty()) {
            // Entries whose names are already present replace the existing cookies.
            cookies.putAll(cookiesMap);
        }
    }

	protected Map<String, String> consumeHeadersFromCustomProcessor(HttpServletRequest request) {
		LOGGER.debug("Consuming custom headers added in the pre processor.");
		// Without a request manager attribute an empty map is returned, so callers can merge the
		// result unconditionally.
		FabricRequestManager requestManager = (FabricRequestManager) RequestUtils.getAttribute(request, "REQUEST_MANAGER");
		Map<String, String> customHeaders = new HashMap<String, String>();
		if (requestManager != null) {
			HeadersHandler requestHeadersHandler = requestManager.getHeadersHandler();
			requestHeadersHandler.getHeaderNames().stream().forEach(name -> {
				String s = customHeaders.put(name, requestHeadersHandler.getHeader(name));
			});
		}
		return customHeaders;
	}
    
    private static Date getExpiryDateForMaxAge(int maxAge) {
        // The long literal makes the multiplication run in long arithmetic, so large max ages do
        // not overflow int milliseconds.
        return new Date(System.currentTimeMillis() + (maxAge * 1000l));
    } 
}
