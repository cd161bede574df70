/*
 * Reports session-tracking metrics for a tenant. For each report, sendMetricsParams first submits
 * an APPLICATION_SESSION_COUNT of 1 to the metering service. It does so under a context built from
 * the tenant's account and environment ids and the report's "aname" app name. It then sends the
 * registration metrics through the environment's queue service and returns that result. getCacheId
 * supplies the request's cacheid attribute.
 */
package com.solvavo.middleware.cloud;

import com.wellato.middleware.tmsc.TemenosMetricsStatsProducer;
import com.wellato.middleware.tmsc.dto.TemenosMeteringSvcConnectionDTO;
import com.wellato.middleware.tmsc.middleware.context.MiddlewareEnvironmentContext;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tmsc.TemenosMeteringSvcMiddlewareInterface;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class SessionTrackingServlet extends AbstractMetricsServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LogManager.getLogger(SessionTrackingServlet.class);

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.solvavo.middleware.cloud.AbstractMetricsServlet#sendMetricsParams(
     * com.solvavo.middleware.tenant.TenantBean, org.json.JSONObject, long)
     */
    @Override
    protected String sendMetricsParams(TenantBean<AppCache> tenantBean, JSONObject reportsPrams, long currentTime)
            throws Exception {
        // The metering submission runs before the queue send. If it throws, the exception leaves
        // this method and the queue send does not happen.
        submitMetricToMeteringSvc(tenantBean, reportsPrams);
        LOGGER.debug("Getting SQS result for SessionTrackingServlet");
        return EnvironmentFactory.getEnvironment().getQueueService().sendRegistrationMetrics(reportsPrams, currentTime,
                tenantBean);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.solvavo.middleware.cloud.AbstractMetricsServlet#getCacheId(javax.
     * servlet.http.HttpServletRequest)
     */
    @Override
    protected Object getCacheId(HttpServletRequest request) {
        // Returns the raw cacheid request attribute, which may be null when it was never set.
        LOGGER.debug("Getting Cache Id result for SessionTrackingServlet");
        return request.getAttribute("cacheid");
    }

    /**
     * Method to submit metric to temenos metering service {@link TemenosMetricsStatsProducer}
     * for APPLICATION_SESSION_COUNT.
     *
     * @param tenantBean
     * @param reportsPrams
     */
    private void submitMetricToMeteringSvc(TenantBean<AppCache> tenantBean, JSONObject reportsPrams) {
        // The environment context is set just for this one submission and removed right after it.
        TemenosMeteringSvcMiddlewareInterface.setEnvContext(getCurrentMiddlewareContext(tenantBean, reportsPrams));
        // Each report counts as exactly one session.
        TemenosMetricsStatsProducer.submitMetricToMeteringService("APPLICATION_SESSION_COUNT", 1, true, true);
        TemenosMeteringSvcMiddlewareInterface.removeEnvContext();
    }

    private static MiddlewareEnvironmentContext getCurrentMiddlewareContext(TenantBean<AppCache> tenantBean,
            JSONObject reportsParams) {
        // With a blank metering base URL, the method returns null, and setEnvContext receives
        // null.
        if (StringUtils.isNotBlank(TemenosMeteringSvcMiddlewareInterface.getTemenosMeteringSvcBaseUrl())) {
            // NOTE: No cipher is passed for the middleware environment context.
            TemenosMeteringSvcConnectionDTO connectionDTO = new TemenosMeteringSvcConnectionDTO(
                    TemenosMeteringSvcMiddlewareInterface.getTemenosMeteringSvcBaseUrl(), null);

            // Only account id, environment id and app name are used for the context.
            String accountId = tenantBean.getEnvProperty(EnvironmentProperties.KONY_ACCOUNT_ID.name());
            String envId = tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name());
            // org.json getString throws JSONException when "aname" is missing from the report, so
            // the report must carry the app name.
            String appName = reportsParams.getString("aname");
            return new MiddlewareEnvironmentContext(connectionDTO, accountId, envId, appName);
        }
        return null;
    }
}
