/*
 * Sends metrics messages to an Amazon SQS queue through a CloudQueue client. It is a single
 * instance, created on the first getInstance call through a holder class. The constructor reads
 * its settings once: queue URL, batch byte size, region and an optional job-notification queue
 * URL. It also starts the metrics queue's asynchronous sender. Metrics messages are handed to that
 * sender under a generated batch entry id, while job notifications are sent directly.
 * shutdownQueueClient closes the clients and destroy stops the sender thread; they are separate
 * calls.
 */
package com.solvavo.middleware.connectors.logservice;

import com.wellato.mobilefabric.cloudqueue.CloudQueue;
import com.wellato.mobilefabric.cloudqueue.impl.AWSCloudQueue;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SQSLogService extends AbstractQueueService {
    private static final Logger LOGGER = Logger.getLogger(SQSLogService.class);

    private final String sqsQueueUrl;
    private final long   batchSizeInBytes;
    private final CloudQueue metricsQueue;
    private CloudQueue jobNotifcationQueue;


    private SQSLogService() {
        sqsQueueUrl = ConfigUtility.getProperty(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.SQS_QUEUE_URL.name());
        final String batchSizeProp = ConfigUtility.getProperty(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.EVENTS_MAXSIZE_BYTES.name());
        // Falls back to 204800 bytes when the property is absent or not a number.
        batchSizeInBytes = NumberUtils.toLong(batchSizeProp, 204800);
        metricsQueue = new AWSCloudQueue(sqsQueueUrl, ConfigUtility.getProperty(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.ENV_REGION.name()));
        // Runs until destroy stops it.
        metricsQueue.startAsyncThread();
        
        final String jobNotificationSQSUrl = ConfigUtility
                .getProperty(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.JOB_NOTIFICATION_SQS_QUEUE_URL.name());
        // The job queue exists only when its URL is not blank; otherwise the field stays null, and
        // isJobsNotificationQueueConfigured reports that.
        if (StringUtils.isNotBlank(jobNotificationSQSUrl)) {
            jobNotifcationQueue = new AWSCloudQueue(jobNotificationSQSUrl,
                    ConfigUtility.getProperty(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.ENV_REGION.name()));
        }
    }

    /**
     * The JVM initializes this class on the first getInstance call, so the service is built lazily
     * and only once.
     */
    private static class SQSLogServiceHolder {
        private static SQSLogService instance = new SQSLogService();
    }

    public static SQSLogService getInstance() {
        return SQSLogServiceHolder.instance;
    }
    
    @Override
    public boolean isJobsNotificationQueueConfigured() {
       return jobNotifcationQueue != null;
    }
    
    @Override
    public boolean pushMessage(JSONObject message) {
        // Always returns true; any failure is only logged, so callers cannot tell a message was
        // dropped.
        try {
            // A 25-character base-36 id taken from a random UUID labels the queued entry.
            final String requestId = MetricsUtils.getMetricsBatchEntryId(UUID.randomUUID());
            final String body = message.toString();

            LOGGER.debug("service reporting pushing into MessageQueue with requestid : "+requestId+" and message : " + body);
            
            metricsQueue.prepareQueueForAsyncSendMessage(body, requestId);
        } catch (Exception e) {
            LOGGER.error("Error while pushing message into queue with name " +sqsQueueUrl, e);
        }
        return true;
    }

    @Override
    protected List<JSONArray> splitEventsIntoBatches(JSONArray events) {
        return MetricsUtils.splitEventsIntoBatches(events, batchSizeInBytes);
    }

    @Override
    public void pushJobNotificationMessage(String msg) {
        try {
            LOGGER.debug("Job Notification Message : " + msg);

            final String msgId = jobNotifcationQueue.sendMessage(msg);

            // A blank id is not logged; no error is raised for it.
            if (StringUtils.isNotBlank(msgId)) {
                LOGGER.debug("Successfully placed your message and message id : " + msgId);
            }

        } catch (Exception e) {
            LOGGER.error("Error while pushing job notification message to job queue ", e);
        }

    }

    @Override
    public void shutdownQueueClient() {
        // The metrics client is always shut down; the job client only when one was created.
        metricsQueue.shutdownClient();
        if(jobNotifcationQueue != null) {
            jobNotifcationQueue.shutdownClient();
        }
    }

    @Override
    public void destroy() {
        // Stops only the async sender; the clients are shut down by shutdownQueueClient.
        metricsQueue.stopAsyncThread();
    }
}
