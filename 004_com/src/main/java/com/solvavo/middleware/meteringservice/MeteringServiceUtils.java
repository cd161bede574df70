/*
 * Installs or clears the metering service environment context held by
 * TemenosMeteringSvcMiddlewareInterface. The set method builds a context only when a metering base
 * URL is configured and reporting params are present, drawing the account and environment ids from
 * the tenant's environment properties and the app name from the reporting params. Otherwise it
 * passes a null context. The remove method clears what set installed.
 */
package com.solvavo.middleware.meteringservice;

import com.wellato.middleware.tmsc.dto.TemenosMeteringSvcConnectionDTO;
import com.wellato.middleware.tmsc.middleware.context.MiddlewareEnvironmentContext;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tmsc.TemenosMeteringSvcMiddlewareInterface;

import org.apache.commons.lang3.StringUtils;

public final class MeteringServiceUtils {

	private static final com.wellato.mobilefabric.temenos.Logger LOGGER = com.wellato.mobilefabric.temenos.Logger
			.getLogger(MeteringServiceUtils.class);

	/**
	 * This method sets the environment context for metering service integration based on the configurations and reporting params passed.
	 */
    public static void setEnvironmentContextForMeteringService(TenantBean<AppCache> tenantBean, String xKonyReportingParams) {
        MiddlewareEnvironmentContext middlewareEnvContext = null;
	    // Both the configured base URL and the reporting params must be non-blank; if either is
	    // blank the context stays null.
	    if (StringUtils.isNotBlank(TemenosMeteringSvcMiddlewareInterface.getTemenosMeteringSvcBaseUrl())
	            && StringUtils.isNotBlank(xKonyReportingParams)) {
	        // Only the base URL is supplied; the second connection argument is passed as null.
	        TemenosMeteringSvcConnectionDTO connectionDTO = new TemenosMeteringSvcConnectionDTO(TemenosMeteringSvcMiddlewareInterface.getTemenosMeteringSvcBaseUrl(), null);
	        String accountId = tenantBean.getEnvProperty(EnvironmentProperties.KONY_ACCOUNT_ID.name());
	        String envId = tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name());
	        // The app name is read from the "aname" entry of the reporting params.
	        String appName = MetricsUtils.getRequiredParamFromReportingParams(xKonyReportingParams, "aname");
	        middlewareEnvContext = new MiddlewareEnvironmentContext(connectionDTO, accountId, envId, appName);
	    }
	    // Runs even when no context was built, so a null context is passed in that case.
	    TemenosMeteringSvcMiddlewareInterface.setEnvContext(middlewareEnvContext);
	    LOGGER.D().debugLog(Logger.T, "Done setting the environment context for metering service.");
	}

	/**
	 * This method removes the environment context for metering service integration.
	 */
    public static void removeEnvironmentContextForMeteringService() {
        TemenosMeteringSvcMiddlewareInterface.removeEnvContext();
        LOGGER.D().debugLog(Logger.T, "Done removing the environment context for metering service.");
    }

    private MeteringServiceUtils() {
    	// This is a util class, no need to create an object
    }

}
