/*
 * Declares the operations a metrics queue backend offers: pushing single JSON messages or event
 * batches, sending registration and custom metrics for a tenant, pushing job notifications, and
 * releasing its clients and background threads.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;

import org.json.JSONObject;

public interface QueueService {

    boolean pushMessage(JSONObject jsonObject);

    void pushEventsWithRequestMetrics(JSONObject requestMetrics, JSONObject events) throws Exception;

    String sendRegistrationMetrics(JSONObject registrationMetrics, long metricsSentTime,
            TenantBean<AppCache> tenantBean) throws Exception;

    String sendCustomMetrics(JSONObject customMetrics, long metricsSentTime, TenantBean<AppCache> tenantBean)
            throws Exception;

    void pushJobNotificationMessage(String jobNotification);

    void shutdownQueueClient();

    boolean isJobsNotificationQueueConfigured();

    void destroy();
}
