/*
 * Custom-metrics variant of the metrics servlet: it fills the two hooks the base class calls. One
 * sends the report parameters to the environment's queue service as custom metrics, and the other
 * finds the cache id in a request cookie.
 */
package com.solvavo.middleware.cloud;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class CustomMetricsServlet extends AbstractMetricsServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(CustomMetricsServlet.class);

    @Override
    protected String sendMetricsParams(TenantBean<AppCache> tenantBean, JSONObject reportsPrams, long currentTime) throws Exception {
        LOGGER.D().debugLog(Logger.T, "Getting SQS result for CustomMetricsServlet");
        // The string result comes straight from the queue service, and any exception it raises
        // passes up to the base class unchanged.
        return EnvironmentFactory.getEnvironment().getQueueService().sendCustomMetrics(reportsPrams, currentTime, tenantBean);
    }

    @Override
    protected Object getCacheId(HttpServletRequest request) {
        LOGGER.D().debugLog(Logger.T, "Getting Cache Id result for CustomMetricsServlet");
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if ("cacheid".equals(cookies[i].getName())) {
                    return cookies[i].getValue();
                }
            }
        }
        return null;
    }
}
