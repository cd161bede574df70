package com.solvavo.middleware.metrics;

import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;

import javax.sql.DataSource;

import org.json.JSONObject;

/**
 * Entry point for enqueuing metrics messages. The implementations here return "Success" or
 * "Failure" from the send methods.
 */
public interface QueueService {
	
	/**
	 * Start up routine.
	 * Configuration and start of in memory threads happen here.
	 * 
	 * @param dataSource
	 * 	required for in memory strategy to push batches to DB
	 */
	public void start(DataSource dataSource);
	
	/**
	 * Push the message into the queue.
	 * 
	 * @param jsonObject
	 * @return whether the message was accepted
	 */
    boolean pushMessage(JSONObject jsonObject);

	/**
	 * Pushes the request's metrics message, with any client events attached.
	 */
	void pushEventsWithRequestMetrics(JSONObject konyreportingparams,
			JSONObject jsonObject) throws Exception;

	String sendRegistrationMetrics(JSONObject reportsParams, long timeInMillis,
			TenantBean<AppCache> tenantBean) throws Exception;

	String sendCustomMetrics(JSONObject reportsParams, long timeInMillis,
			TenantBean<AppCache> tenantBean) throws Exception;

	void pushJobNotificationMessage(String jsonStringFromJSONObject);

	/**
	 * Returns false in AbstractQueueService, where pushJobNotificationMessage does nothing.
	 */
	boolean isJobsNotificationQueueConfigured();
	
	/**
	 * Graceful shutdown routine
	 */
	public void shutdown();
}
