/*
 * Looks up the metrics bean stored under the "metricsBean" request attribute and adds a key/value
 * parameter to it; it does nothing when no bean is attached.
 */
package com.solvavo.middleware.utilities;

import com.solvavo.middleware.metrics.MetricsBean;

import javax.servlet.http.HttpServletRequest;

public final class MetricsBeanUtils {
    
    public static void addParamToMetricsBean(HttpServletRequest servletRequest, String key, Object val) {
        MetricsBean bean = null;
        // Only the attribute lookup holds the request's lock; addParam runs after the lock is
        // released.
        synchronized(servletRequest) {
            bean = (MetricsBean) servletRequest.getAttribute("metricsBean");
        }
        if (bean != null) {
            bean.addParam(key, val);
        }
    }

    private MetricsBeanUtils() {
    }
}
