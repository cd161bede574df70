/*
 * Resolves the tenant for each request, stores it on the request and on the current thread,
 * applies the per-tenant request throttle, and then passes the request down the chain. A throttle
 * failure becomes a JSON body with status code 429, and a MiddlewareException goes to
 * ExceptionUtil.prepareNotFoundResponse. Any other exception becomes status 500. init must run
 * before doFilter, because it sets the servlet context and the throttle that doFilter reads. The
 * tenant thread-local is cleared in the finally block on every path.
 */
package com.solvavo.middleware.appservices.common.filters;

import com.wellato.mobilefabric.throttle.Throttle;
import com.wellato.mobilefabric.throttle.ThrottleException;
import com.wellato.mobilefabric.throttle.Throttles;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.common.DiagnosticContextHelper;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.TenantThreadLocal;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.IOException;
import java.util.function.Function;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Filter to resolve the tenant of a request and apply the per-tenant request throttle.
 */
@IntegrationCustomFilter(
		filterOrder = 6,
		servletNames = {
		        "MWServlet",
				"AppServices",
				"AppMetadataServices",
				"IST",
				"healthcheck",
				"CMS",
				"DeviceLog",
				"ClientConfiguration",
				"KonyFileService"
		},
		defaultFilter = true
)
public class MWTenantFilter implements Filter {

    private static final Logger LOGGER = LogManager.getLogger(MWTenantFilter.class);

    // Built once in init and shared by all requests: a variable-limit throttle in multi-tenant
    // mode, otherwise the throttle from Throttles.newNoLimit.
    private Throttle<TenantBean<AppCache>> tenantThrottle;
    private ServletContext servletContext;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        try {
            LOGGER.debug("Middleware Tenant filter");
            // A null tenant skips the diagnostic context, the thread-local and the throttle check,
            // but the request still goes down the chain.
            TenantBean<AppCache> tenantBean = getTenantBeanAndAddToRequest(request);

            if (tenantBean != null) {
                // Passed as a method reference, so the identifier is read through the supplier
                // rather than computed here.
                DiagnosticContextHelper.logCustomDiagnosticContext("TENANTENVID",
                        tenantBean::getTenantIdentifier);
                TenantUtilities.setTenantIdentifierToThreadLocal(tenantBean);
                // Runs after the thread-local is set, so a throttled request still has its tenant
                // recorded until the finally block removes it.
                tenantThrottle.check(tenantBean);
            }

            // Because this call is inside the try, exceptions thrown further down the chain are
            // also handled by the catch blocks below.
            chain.doFilter(request, response);
        } catch (ThrottleException te) {
        	LOGGER.error(te.getMessage(), te);
            // Builds the error body from the MW_THROTTLED opstatus code, the number 429 and the
            // throttle message.
            String errorMsg = MiddlewareUtils.getResponseJsonString(Opstatus.MW_THROTTLED.getCode(), 429,
                    te.getMessage());
            ObjectServiceUtil.sendResponse(errorMsg, (HttpServletResponse)response);
            return;
        } catch (MiddlewareException middlewareException) {
            LOGGER.error("Exception while fetching tenant", middlewareException);
            ExceptionUtil.prepareNotFoundResponse(response, middlewareException);
            return;
        } catch (Exception e) {
            LOGGER.error("Failed to process request", e);
            ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            // Runs after the early returns in the catch blocks too, so a thread reused for another
            // request does not keep this tenant.
            TenantThreadLocal.remove();
        }
    }

    @Override
    public void init(FilterConfig fConfig) {
        servletContext = fConfig.getServletContext();
        // isMultiTenant is read only once, here, so the choice between variable-limit and no-limit
        // throttles is fixed for the filter's lifetime.
        tenantThrottle = isMultiTenant() ? Throttles.newVariableLimit(
                "Tenant Limit has been exceeded for tenant {0} at {1}. Please contact your administrator for more details.",
                new Function<TenantBean<AppCache>, Integer>() {
                    @Override
                    public Integer apply(TenantBean<AppCache> tenantBean) {
                        // The limit is looked up through this function for each tenant bean passed
                        // to check, so a change to a tenant's property can change its limit.
                        return getTenantThrottleLimit(tenantBean);
                    }
                }) : Throttles.<TenantBean<AppCache>>newNoLimit();
    }

    @Override
    public void destroy() {
    }


    /**
     * Resolves the tenant bean for the request and stores it, together with the cache director, on the request.
     *
     * @param request
     * @throws com.solvavo.middleware.tenant.TenantException
     */
    @SuppressWarnings("unchecked")
    protected TenantBean<AppCache> getTenantBeanAndAddToRequest(ServletRequest request)
            throws TenantException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        // The environment manager is read from a servlet-context attribute on every request, not
        // cached in a field.
        ReadableTenantEnvManager tenantEnvManager = (ReadableTenantEnvManager) servletContext
                .getAttribute("tenantEnvManager");

        TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBean(httpServletRequest,
                tenantEnvManager);
        LOGGER.debug("Tenant bean created successfully.");
        httpServletRequest.setAttribute("tenantBean", tenantBean);
        LOGGER.debug("Added cache director to request successfully.");

        CacheUtils.addCacheDirectorToRequest(httpServletRequest, servletContext);
        return tenantBean;
    }


    // Overridable hook that delegates to TenantUtilities; init consults it once.
    protected boolean isMultiTenant() {
        return TenantUtilities.isMultiTenant();
    }

    private static int getTenantThrottleLimit(TenantBean<AppCache> tenantBean) {
        int defaultLimit = 60;
        // NumberUtils.toInt falls back to the default when the value is null or not an integer:
        // "120" gives 120, while a missing value or "abc" gives 60.
        String limit = tenantBean.getEnvProperty(EnvironmentProperties.KONY_SERVER_MAX_REQUEST_PER_MIN.name());
        return NumberUtils.toInt(limit, defaultLimit);
    }

}
