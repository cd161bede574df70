/*
 * Attaches the caller's tenant to each request and enforces a per-tenant request limit before the
 * rest of the chain runs. doFilterCore resolves the TenantBean through the servlet context's
 * tenant environment manager, stores it and a cache director on the request, records its
 * identifier in the diagnostic context and thread local, and then checks the throttle. The
 * throttle chosen in init depends on multi-tenant mode, and throttle and middleware exceptions are
 * turned into error responses by handlers registered there.
 */
package com.solvavo.middleware.appservices.common.filters;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.throttle.Throttle;
import com.wellato.mobilefabric.throttle.ThrottleException;
import com.wellato.mobilefabric.throttle.Throttles;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.common.AbstractFilter;
import com.solvavo.middleware.common.DiagnosticContextHelper;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.tenant.TenantThreadLocal;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.function.Function;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.math.NumberUtils;

@IntegrationCustomFilter(filterOrder = 6, servletNames = {"MWServlet", "AppServices", "AppMetadataServices", "IST", "healthcheck", "CMS", "DeviceLog", "ClientConfiguration", "KonyFileService", "ClientEvents", "EventsServlet", "ClientStateServlet"}, defaultFilter=true)
public class MWTenantFilter  extends AbstractFilter {
    private static final Logger LOGGER = Logger.getLogger(MWTenantFilter.class);
    private Throttle<TenantBean<AppCache>> tenantThrottle;

    @Override
    protected void doFilterCore(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws Exception {
        // The finally block clears the tenant thread local whether the chain succeeds or throws,
        // so a pooled thread does not carry this tenant into its next request.
        try {
            TenantBean<AppCache> tenantBean = getTenantBeanAndAddToRequest(request);
            // A null bean skips diagnostics, the thread local and throttling, but the request
            // still continues down the chain.
            if (tenantBean != null) {
                DiagnosticContextHelper.logCustomDiagnosticContext("TENANTENVID", tenantBean::getTenantIdentifier);
                TenantUtilities.setTenantIdentifierToThreadLocal(tenantBean);
                // A ThrottleException thrown here means the chain is never called; the handler
                // registered in init turns it into the throttled error.
                tenantThrottle.check(tenantBean);
            }
            chain.doFilter(request, response);
        } finally {
            TenantThreadLocal.remove();
        }
    }

    @Override
    public void init(FilterConfig fConfig) throws ServletException {
        super.init(fConfig);
        // Multi-tenant mode is read once at init; otherwise a throttle with no limit is used,
        // while in multi-tenant mode getTenantThrottleLimit supplies each tenant's limit.
        this.tenantThrottle = isMultiTenant()
                ? Throttles.newVariableLimit(
                        "Tenant Limit has been exceeded for tenant {0} at {1}. Please contact your administrator for more details.",
                        new Function<TenantBean<AppCache>, Integer>() {
                            @Override
                            public Integer apply(TenantBean<AppCache> tenantBean) {
                                return getTenantThrottleLimit(tenantBean);
                            }
                        })
                : Throttles.newNoLimit();

        addExceptionHandler(ThrottleException.class, (request, response, ex) -> {
            String errorMsg = ExceptionUtil.getErrorMsg(Opstatus.MW_THROTTLED.getCode(), MiddlewareException.THROTTLE_HTTP_STATUS, ex.getMessage());
            ExceptionUtil.sendResponse(errorMsg, response);
        });
        
        addExceptionHandler(MiddlewareException.class, (request, response, ex) -> {
            ExceptionUtil.prepareNotFoundResponse(response, ex);
        });
    }
    
    @Override
    protected boolean swallowServletException() {
        return true;
    }

    // The bean is stored under the tenantBean attribute before being returned, even when null; a
    // TenantException from the lookup propagates to doFilterCore.
    protected TenantBean<AppCache> getTenantBeanAndAddToRequest(HttpServletRequest request) throws TenantException {
        ServletContext servletContext = getServletContext();
        ReadableTenantEnvManager<AppCache> tenantEnvManager = MiddlewareUtils.getReadableTenantEnvManager(servletContext);
        TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBean(request, tenantEnvManager);
        LOGGER.D().debugLog(Logger.T, "Tenant bean created successfully.");
        request.setAttribute("tenantBean", tenantBean);
        LOGGER.D().debugLog(Logger.T, "Added cache director to request successfully.");
        CacheUtils.addCacheDirectorToRequest(request, servletContext);
        return tenantBean;
    }

    protected boolean isMultiTenant() {
        return TenantUtilities.isMultiTenant();
    }

    // Parses the tenant's environment property for the request limit; a missing or non-numeric
    // value gives 60, e.g. "120" yields 120 and "abc" yields 60.
    private static int getTenantThrottleLimit(TenantBean<AppCache> tenantBean) {
        final int defaultLimit = 60;
        String limit = tenantBean.getEnvProperty(EnvironmentProperties.KONY_SERVER_MAX_REQUEST_PER_MIN.name());
        return NumberUtils.toInt(limit, defaultLimit);
    }
}
