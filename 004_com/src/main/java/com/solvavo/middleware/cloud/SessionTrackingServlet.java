/*
 * Session-tracking variant of the metrics servlet. Before the report parameters go to the queue
 * service as registration metrics, it records one application session with the metering service.
 * The metering call gets its environment context through static set and remove calls around the
 * submit. Unlike the custom-metrics servlet, it takes the cache id from a request attribute, not a
 * cookie.
 */
package com.solvavo.middleware.cloud;

import com.wellato.middleware.tmsc.TemenosMetricsStatsProducer;
import com.wellato.middleware.tmsc.dto.TemenosMeteringSvcConnectionDTO;
import com.wellato.middleware.tmsc.middleware.context.MiddlewareEnvironmentContext;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tmsc.TemenosMeteringSvcMiddlewareInterface;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class SessionTrackingServlet extends AbstractMetricsServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(SessionTrackingServlet.class);

    @Override
    protected String sendMetricsParams(TenantBean<AppCache> tenantBean, JSONObject reportsPrams, long currentTime) throws Exception {
        // Metering runs first, so an exception here stops the queue send as well.
        submitMetricToMeteringSvc(tenantBean, reportsPrams);
        LOGGER.D().debugLog(Logger.T, "Getting SQS result for SessionTrackingServlet");
        return EnvironmentFactory.getEnvironment().getQueueService().sendRegistrationMetrics(reportsPrams, currentTime, tenantBean);
    }

    @Override
    protected Object getCacheId(HttpServletRequest request) {
        LOGGER.D().debugLog(Logger.T, "Getting Cache Id result for SessionTrackingServlet");
        // Reads the request attribute "cacheid" and returns null when it is not set.
        return request.getAttribute("cacheid");
    }

    private void submitMetricToMeteringSvc(TenantBean<AppCache> tenantBean, JSONObject reportsPrams) {
        // The context is set only for the duration of the submit; when no metering base URL is
        // configured it is null.
        TemenosMeteringSvcMiddlewareInterface.setEnvContext(getCurrentMiddlewareContext(tenantBean, reportsPrams));
        // Submits a count of 1 under the APPLICATION_SESSION_COUNT metric name.
        TemenosMetricsStatsProducer.submitMetricToMeteringService("APPLICATION_SESSION_COUNT",
                1, true, true);
        TemenosMeteringSvcMiddlewareInterface.removeEnvContext();
    }

    /**
     * Builds a context only when the metering base URL is non-blank, taking the account and
     * environment ids from the tenant's environment properties and the app name from "aname".
     * org.json's getString throws when "aname" is absent, and that exception propagates out of
     * sendMetricsParams.
     */
    private static MiddlewareEnvironmentContext getCurrentMiddlewareContext(
            TenantBean<AppCache> tenantBean, JSONObject reportsParams) {
        MiddlewareEnvironmentContext middlewareEnvironmentContext = null;

        if (StringUtils.isNotBlank(TemenosMeteringSvcMiddlewareInterface.getTemenosMeteringSvcBaseUrl())) {
            final TemenosMeteringSvcConnectionDTO connectionDTO = new TemenosMeteringSvcConnectionDTO(
                    TemenosMeteringSvcMiddlewareInterface.getTemenosMeteringSvcBaseUrl(), null);
            final String accountId = tenantBean.getEnvProperty(EnvironmentProperties.KONY_ACCOUNT_ID.name());
            final String envId = tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name());
            final String appName = reportsParams.getString("aname");

            middlewareEnvironmentContext = new MiddlewareEnvironmentContext(connectionDTO,
                    accountId, envId, appName);
        }

        return middlewareEnvironmentContext;
    }
}
