/*
 * Builds ServicesManager instances and metrics timers from the servlet context, so API callers can
 * reach tenant services. Both getServicesManager variants read the tenant environment manager from
 * the context and take the cache director from the "cacheDirector" context attribute. The
 * no-request variant resolves the tenant with a null server name and passes nulls for all
 * request-bound pieces. The request variant resolves the tenant from the request, prepares
 * operation data from the request's "requestcontext" attribute, and sets up a gateway wrapper only
 * when an authorization header is present. The timer method returns an AutoCloseable meant to be
 * closed around the object-service post-processor.
 */
package com.solvavo.middleware.api;

import com.wellato.api.gateway.GatewayConfig;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessorInfo;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.IdentityUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.RequestUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class MWSupplierImpl implements MWSupplier {

	private static final Logger LOGGER = Logger.getLogger(MWSupplierImpl.class);
	
	/**
	 * Supplies the tenant environment manager and the "cacheDirector" attribute, so it must be the
	 * servlet context where those were registered.
	 */
	private ServletContext context;

	public MWSupplierImpl(ServletContext context) {
		this.context = context;
	}
	
	@Override
	public ServicesManager getServicesManager() throws MiddlewareException {
		ReadableTenantEnvManager<AppCache> tenantEnvManager = MiddlewareUtils.getReadableTenantEnvManager(context);
		String tenantIdentifier = tenantEnvManager.getTenantIdentifierFromServerName(null);
		TenantBean<AppCache> tenantBean = tenantEnvManager.getTenantBean(tenantIdentifier);
		CacheDirector cacheDirector = (CacheDirector) context.getAttribute("cacheDirector");
		return MiddlewareUtils.createServicesManager(null, tenantBean, null, null, cacheDirector, null, null);
	}

	@Override
	public ServicesManager getServicesManager(HttpServletRequest request) throws MiddlewareException {
		ReadableTenantEnvManager<AppCache> tenantEnvManager = MiddlewareUtils.getReadableTenantEnvManager(context);
		// Unlike the no-argument variant, the tenant is chosen from this request rather than from
		// a null server name.
		TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBean(request, tenantEnvManager);
		CacheDirector cacheDirector = (CacheDirector) context.getAttribute("cacheDirector");
		// Read from the request attribute "requestcontext"; prepareOperationData turns it into the
		// operation data handed to the ServicesManager.
		RequestContext requestContext = (RequestContext) RequestUtils.getAttribute(request, "requestcontext");
		GatewayConfig gatewayConfig = tenantBean.getGatewayConfig(cacheDirector);
		OperationData operationData = MiddlewareUtils.prepareOperationData(requestContext);

		String authHeader = request.getHeader("X-Kony-Authorization");
		MBAASGateWayWrapper gatewayWrapper = null;
		// A missing, empty or whitespace-only X-Kony-Authorization header leaves gatewayWrapper
		// null, and the ServicesManager is built without a gateway.
		if (StringUtils.isBlank(authHeader)) {
			LOGGER.D().debugLog(Logger.T, "{} not found, skipping gateway initialization ",
					"X-Kony-Authorization");
		} else {
			// The request id and the tenant's gateway config go along with the header, so the
			// wrapper is tied to this request and tenant.
			gatewayWrapper = IdentityUtils.initAndGetGatewayWrapper(authHeader, RequestUtils.getRequestId(request),
					gatewayConfig);
		}

		return MiddlewareUtils.createServicesManager(request, tenantBean, operationData, null, cacheDirector,
				gatewayWrapper, MiddlewareUtils.populateDeviceRequestData(request));
	}

	@Override
	public AutoCloseable getMetricsTimerForObjServPostProcessor(HttpServletRequest request) {
		return MonitoringUtils.createMetricsTimerFromHttpRequest(request,
				PrePostProcessorInfo.OBJECT_SERVICE_POST_PROCESSOR.getTimerCategory(),
				PrePostProcessorInfo.OBJECT_SERVICE_POST_PROCESSOR.getMetricsTimerName());
	}
}
