/*
 * Metrics servlet for session registration reports: it sends them through the queue service as
 * registration metrics and takes the session id from the cacheid request attribute.
 */
package com.solvavo.middleware.cloud;

import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.tenant.TenantBean;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class SessionTrackingServlet extends AbstractMetricsServlet {
	private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(SessionTrackingServlet.class);
	
	@Override
	protected String sendMetricsParams(final TenantBean tenantBean, final JSONObject reportsPrams, final long currentTime)
			throws Exception {
		LOGGER.debug("Getting SQS result for SessionTrackingServlet");
		// The returned string goes back to doPost, where only Success gives opstatus 0.
		return EnvironmentFactory.getEnvironment().getQueueService().sendRegistrationMetrics(reportsPrams, currentTime, tenantBean);
	}
	
	@Override
	protected Object getCacheId(HttpServletRequest request) {
		LOGGER.debug("Getting Cache Id result for SessionTrackingServlet");
		// Returns null when the attribute is unset, leaving sid out of the report.
		return request.getAttribute("cacheid");
	}
}
