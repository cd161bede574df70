/*
 * Resolves the tenant for each request, stores it on the request and in a thread-local, and
 * applies a per-tenant request throttle before continuing the chain. init must run first. It
 * builds the throttle: a variable per-tenant limit in multi-tenant mode, or no limit otherwise. It
 * also registers handlers that map throttle failures to a throttled-opstatus 429 response and
 * other middleware exceptions to a not-found response. The thread-local tenant identifier is
 * removed in finally, whatever the chain does.
 */
package com.solvavo.middleware.appservices.common.filters;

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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@IntegrationCustomFilter(
	filterOrder = 6,
	servletNames = {"MWServlet", "AppServices", "AppMetadataServices", "IST", "healthcheck", "CMS",
            "DeviceLog", "ClientConfiguration", "KonyFileService", "ClientEvents", "EventsServlet"},
	defaultFilter = true
)
public class MWTenantFilter extends AbstractFilter {
	private static final Logger LOGGER = LogManager.getLogger(MWTenantFilter.class);
	// Assigned only in init; doFilterCore dereferences it whenever a tenant bean is found.
	private Throttle<TenantBean<AppCache>> tenantThrottle;

	@Override
	protected void doFilterCore(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws Exception {
		try {
			TenantBean<AppCache> tenantBean = getTenantBeanAndAddToRequest(request);

			// A null bean skips the diagnostic entry, the thread-local and the throttle, but the
			// request still continues down the chain.
			if(tenantBean != null) {
				DiagnosticContextHelper.logCustomDiagnosticContext("TENANTENVID", tenantBean::getTenantIdentifier);
				TenantUtilities.setTenantIdentifierToThreadLocal(tenantBean);
				// A ThrottleException thrown here stops the request before the chain runs; init
				// registers a handler for that exception type.
				tenantThrottle.check(tenantBean);
			}

			chain.doFilter(request, response);
		} finally {
			// Runs on the success, failure and null-bean paths, so the tenant set for this request
			// does not stay on the thread afterwards.
			TenantThreadLocal.remove();
		}
	}

	@Override
	public void init(FilterConfig fConfig) throws ServletException {
		super.init(fConfig);
		// The limit function is evaluated per tenant bean, so each tenant's limit comes from its
		// own environment property rather than one shared value.
		this.tenantThrottle = isMultiTenant() ? Throttles.newVariableLimit(
				"Tenant Limit has been exceeded for tenant {0} at {1}. Please contact your administrator for more details.",
				new Function<TenantBean<AppCache>, Integer>() {
					@Override
					public Integer apply(TenantBean<AppCache> tenantBean) {
						return getTenantThrottleLimit(tenantBean);
					}
				}) : Throttles.newNoLimit();
		addExceptionHandler(ThrottleException.class, (request, response, ex) -> {
			String errorMsg = ExceptionUtil.getErrorMsg(Opstatus.MW_THROTTLED.getCode(),
					429, ex.getMessage());
			ExceptionUtil.sendResponse(errorMsg, response);
		});
		addExceptionHandler(MiddlewareException.class, (request, response, ex) -> {
			ExceptionUtil.prepareNotFoundResponse(response, (MiddlewareException) ex);
		});
	}

	protected TenantBean<AppCache> getTenantBeanAndAddToRequest(HttpServletRequest request) throws TenantException {
		ServletContext servletContext = getServletContext();
		ReadableTenantEnvManager<AppCache> tenantEnvManager =
				MiddlewareUtils.getReadableTenantEnvManager(servletContext);
		TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBean(request, tenantEnvManager);
		LOGGER.debug("Tenant bean created successfully.");
		// When the bean is null, setAttribute with a null value removes any existing tenantBean
		// attribute, as the servlet API specifies.
		request.setAttribute("tenantBean", tenantBean);
		LOGGER.debug("Added cache director to request successfully.");
		CacheUtils.addCacheDirectorToRequest(request, servletContext);
		return tenantBean;
	}

	@Override
	protected boolean swallowServletException() {
		// Returns true for every request; AbstractFilter decides what this flag changes.
		return true;
	}

	protected boolean isMultiTenant() {
		return TenantUtilities.isMultiTenant();
	}
	private static int getTenantThrottleLimit(TenantBean<AppCache> tenantBean) {
		// For example, a property of 120 gives 120. A missing or non-numeric value such as abc
		// falls back to 60 through NumberUtils.toInt.
		int defaultLimit = 60;
		final String limit = tenantBean.getEnvProperty(EnvironmentProperties.KONY_SERVER_MAX_REQUEST_PER_MIN.name());
		return NumberUtils.toInt(limit, defaultLimit);
	}
}
