/*
 * Sends metrics and job notifications to cloud message queues through one lazily built instance.
 * Construction reads the queue URLs and the event batch byte limit from configuration, starts the
 * metrics queue's asynchronous sender, and creates the job notification queue only when its URL is
 * set. Metrics messages are handed to that sender rather than sent inline, while job notifications
 * are sent synchronously. shutdownQueueClient closes both clients, and destroy stops the sender
 * thread.
 */
package com.solvavo.middleware.connectors.logservice;

import com.wellato.mobilefabric.cloudqueue.CloudQueue;
import com.wellato.mobilefabric.cloudqueue.impl.AWSCloudQueue;
import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SQSLogService extends AbstractQueueService {

    private static final Logger LOGGER = LogManager.getLogger(SQSLogService.class);

    /**
     * Field initializers run before the constructor body, so this URL is already set when the
     * metrics queue is built from it.
     */
    private final String sqsQueueUrl = ConfigUtility.getProperty(S3Config.SQS_QUEUE_URL.name());

    private final long batchSizeInBytes;

    private final CloudQueue metricsQueue;

    private CloudQueue jobNotifcationQueue;

    private static class SQSLogServiceHolder {
        /**
         * Created on the first getInstance call, when the JVM initializes this holder class, so
         * the constructor and its queue setup run once.
         */
        private static SQSLogService instance = new SQSLogService();
    }

    private SQSLogService() {
        String batchSizeProp = ConfigUtility.getProperty(S3Config.EVENTS_MAXSIZE_BYTES.name());
        // A missing or non-numeric property falls back to 204800 bytes (200 * 1024).
        batchSizeInBytes = NumberUtils.toLong(batchSizeProp, 200 * 1024);

        metricsQueue = new AWSCloudQueue(sqsQueueUrl);
        metricsQueue.startAsyncThread();

        String jobNotificationSQSUrl = ConfigUtility.getProperty(S3Config.JOB_NOTIFICATION_SQS_QUEUE_URL.name());
        if (StringUtils.isNotBlank(jobNotificationSQSUrl)) {
            jobNotifcationQueue = new AWSCloudQueue(jobNotificationSQSUrl);
        }
    }

    public static SQSLogService getInstance() {
        return SQSLogServiceHolder.instance;
    }

    @Override
    public boolean isJobsNotificationQueueConfigured() {
        return jobNotifcationQueue != null;
    }

    @Override
    public boolean pushMessage(JSONObject jsonObject) {
        try {
            // Each message gets a fresh batch entry id derived from a random UUID, which is passed
            // to the queue along with the body.
            String requestId = MetricsUtils.getMetricsBatchEntryId(UUID.randomUUID());
            String body = jsonObject.toString();
            LOGGER.debug(
                "service reporting pushing into MessageQueue with requestid : {} and message : {}", requestId, body);
            metricsQueue.prepareQueueForAsyncSendMessage(body, requestId);
        } catch (Exception exception) {
            LOGGER.error("Error while pushing message into queue with name {}", sqsQueueUrl, exception);
        }
        // Returns true even when preparing the send threw; the failure is only logged.
        return true;
    }

    @Override
    protected List<JSONArray> splitEventsIntoBatches(JSONArray events) {
        return MetricsUtils.splitEventsIntoBatches(events, batchSizeInBytes);
    }

    @Override
    public void pushJobNotificationMessage(String jobNotification) {
        try {
            LOGGER.debug("Job Notification Message : {}", jobNotification);
            String messageId = jobNotifcationQueue.sendMessage(jobNotification);
            if (StringUtils.isNotBlank(messageId)) {
                LOGGER.debug("Successfully placed your message and message id : {}", messageId);
            }
        } catch (Exception exception) {
            LOGGER.error("Error while pushing job notification message to job queue ", exception);
        }
    }

    @Override
    public void shutdownQueueClient() {
        metricsQueue.shutdownClient();
        if (jobNotifcationQueue != null) {
            jobNotifcationQueue.shutdownClient();
        }
    }

    @Override
    public void destroy() {
        metricsQueue.stopAsyncThread();
    }

}
