/*
 * Builds ServicesManager instances for a tenant resolved through the servlet context's tenant
 * environment manager. Both overloads read the shared CacheDirector from the servlet context
 * attribute "cacheDirector". The request overload also resolves the tenant from the request and
 * prepares operation data from the request's "requestcontext" attribute. It creates a gateway
 * wrapper only when an authorization header is present. A further method hands out a metrics timer
 * for the object service post-processor.
 */
package com.solvavo.middleware.api;

import com.wellato.api.gateway.GatewayConfig;
import com.wellato.mobilefabric.cache.director.CacheDirector;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MWSupplierImpl implements MWSupplier {

    private static final Logger LOGGER = LogManager.getLogger(MWSupplierImpl.class);

    private ServletContext context;
    
    public MWSupplierImpl(ServletContext context) {
        this.context = context;
    }

    /**
     * Tenant-only variant: the tenant identifier is looked up with a null server name, and null is
     * passed for the request, operation data, gateway wrapper and device data. The resulting
     * manager therefore carries only the tenant bean and the cache director.
     */
    public ServicesManager getServicesManager() throws MiddlewareException {
        ReadableTenantEnvManager<AppCache> tenantEnvManager = MiddlewareUtils.getReadableTenantEnvManager(context);
        // TODO : revisit null
        String tenantIdentifier = tenantEnvManager.getTenantIdentifierFromServerName(null);
        TenantBean<AppCache> tenantBean = tenantEnvManager.getTenantBean(tenantIdentifier);

        CacheDirector cacheDirector = (CacheDirector) context.getAttribute("cacheDirector");
        ServicesManager smgr = MiddlewareUtils.createServicesManager(null, tenantBean, null, null, cacheDirector, null, null);
        return smgr;
    }


    @Override
    public ServicesManager getServicesManager(HttpServletRequest request) throws MiddlewareException {
        ReadableTenantEnvManager<AppCache> tenantEnvManager = MiddlewareUtils.getReadableTenantEnvManager(context);
        TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBean(request, tenantEnvManager);
        
        CacheDirector cacheDirector = (CacheDirector) context.getAttribute("cacheDirector");
        RequestContext requestContext = (RequestContext) RequestUtils.getAttribute(request, "requestcontext");
        // Gateway config is read per tenant through the cache director taken from the servlet
        // context, so it is needed even when no gateway wrapper is built below.
        GatewayConfig gatewayConfig = tenantBean.getGatewayConfig(cacheDirector);
        OperationData operationData = MiddlewareUtils.prepareOperationData(requestContext);
        String authHeader = request.getHeader("X-Kony-Authorization");
		MBAASGateWayWrapper gatewayWrapper = null;

		// A missing or whitespace-only X-Kony-Authorization header is logged and leaves
		// gatewayWrapper null; the services manager is still created, just without a gateway.
		if (StringUtils.isBlank(authHeader)) {
			LOGGER.error("{} not found, skipping gateway initialization ", "X-Kony-Authorization");
		} else {
			gatewayWrapper = IdentityUtils.initAndGetGatewayWrapper(authHeader, RequestUtils.getRequestId(request),
					gatewayConfig);
		}

        // Unlike the no-argument overload, this passes the request, its operation data and the
        // device request data built from the same request.
        ServicesManager smgr = MiddlewareUtils.createServicesManager(request, tenantBean, operationData, null, cacheDirector, gatewayWrapper, MiddlewareUtils.populateDeviceRequestData(request));
        return smgr;
    }

    /**
     * Timer category and name both come from the OBJECT_SERVICE_POST_PROCESSOR entry; returning
     * AutoCloseable lets a caller wrap the post-processor in try-with-resources.
     */
    public AutoCloseable getMetricsTimerForObjServPostProcessor(HttpServletRequest request) {
        return MonitoringUtils.createMetricsTimerFromHttpRequest(request,
                PrePostProcessorInfo.OBJECT_SERVICE_POST_PROCESSOR.getTimerCategory(),
                PrePostProcessorInfo.OBJECT_SERVICE_POST_PROCESSOR.getMetricsTimerName());

    }

}
