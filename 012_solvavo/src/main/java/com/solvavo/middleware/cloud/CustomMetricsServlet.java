/*
 * Metrics servlet for custom events: it sends the report through the environment's queue service
 * as custom metrics and takes the session id from the cacheid cookie.
 */
package com.solvavo.middleware.cloud;

import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.tenant.TenantBean;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CustomMetricsServlet extends AbstractMetricsServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(CustomMetricsServlet.class);
	
	@Override
	protected String sendMetricsParams(final TenantBean tenantBean, final JSONObject reportsPrams, final long currentTime)
			throws Exception {
		LOGGER.debug("Getting SQS result for CustomMetricsServlet");
		// The queue service's return value decides the opstatus in doPost.
		return EnvironmentFactory.getEnvironment().getQueueService().sendCustomMetrics(reportsPrams, currentTime, tenantBean);
	}
	
	@Override
	protected Object getCacheId(HttpServletRequest request) {
		LOGGER.debug("Getting Cache Id result for CustomMetricsServlet");
		// Cookies are scanned in order and the first one named cacheid wins; no cookies gives
		// null.
		Cookie[] cookies = request.getCookies();
		if (null != cookies) {
			for (int i = 0; i < cookies.length; i++) {
				if ("cacheid".equals(cookies[i].getName())) {
					return cookies[i].getValue();
				}
			}
		}
		return null;
	}
}
