/*
 * Contract for queue-backed publishers: push JSON messages and event batches, send registration
 * and custom metrics per tenant with a sequence id, send job notifications, and shut clients down.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.tenant.TenantBean;

import org.json.JSONObject;

public interface QueueService {
    boolean pushMessage(JSONObject obj);

    void pushEventsWithRequestMetrics(JSONObject events, JSONObject metrics) throws Exception;

    String sendRegistrationMetrics(JSONObject regInput, long sequenceId, TenantBean bean) throws Exception;

    String sendCustomMetrics(JSONObject metricsInput, long sequenceId, TenantBean bean) throws Exception;

    void pushJobNotificationMessage(String jobNotification);

    void shutdownQueueClient();

    boolean isJobsNotificationQueueConfigured();

    void destroy();
}
