/*
 * Sends metrics messages to an SQS queue through an asynchronous CloudQueue client and, when one
 * is configured, sends job notifications to a second queue. The single instance reads its queue
 * URLs and the event batch byte limit from configuration when first built, and starts the async
 * sender thread right away. It overrides batching so large event arrays are split by size before
 * the base class builds messages. Each message gets a fixed-length base-36 id derived from a
 * random UUID.
 */
package com.solvavo.middleware.metrics.impl;

import com.wellato.mobilefabric.cloudqueue.CloudQueue;
import com.wellato.mobilefabric.cloudqueue.impl.AWSCloudQueue;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.metrics.MetricsConstants;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service which sends metrics requests into a SQS queue.
 *
 */
public final class SQSLogService extends AbstractQueueService {

    private static final Logger LOGGER = Logger.getLogger(SQSLogService.class);

    private final String sqsQueueUrl;
    private final long batchSizeInBytes;
    private final CloudQueue metricsQueue;

    private CloudQueue jobNotifcationQueue;

    private static class SQSLogServiceHolder {
        private static SQSLogService instance = new SQSLogService();
    }

    private SQSLogService() {
        this.sqsQueueUrl = ConfigUtility.getProperty(S3Config.SQS_QUEUE_URL.name());
        String batchSizeProp = ConfigUtility.getProperty(S3Config.EVENTS_MAXSIZE_BYTES
                .name());
        // Falls back to the default batch size when the property is missing or not a number.
        this.batchSizeInBytes = NumberUtils.toLong(batchSizeProp, MetricsConstants.C_EVENTS_BATCHSIZE_BYTES);
		metricsQueue = new AWSCloudQueue(sqsQueueUrl);
		metricsQueue.startAsyncThread();
		String jobNotificationSQSUrl = ConfigUtility.getProperty(S3Config.JOB_NOTIFICATION_SQS_QUEUE_URL
				.name());
		// The job queue is created only for a non-blank URL; otherwise it stays null and
		// isJobsNotificationQueueConfigured reports false.
		if(StringUtils.isNotBlank(jobNotificationSQSUrl)) {
			jobNotifcationQueue = new AWSCloudQueue(jobNotificationSQSUrl);
		}
    }

    public static SQSLogService getInstance() {
        return SQSLogServiceHolder.instance;
    }
    
    @Override
    public boolean isJobsNotificationQueueConfigured() {
    	return (this.jobNotifcationQueue != null);
    }

    @Override
    public boolean pushMessage(JSONObject message) {
        try {
            // A fresh id is made for every message, so two pushes of the same props object still
            // get distinct entry ids.
            String requestId = getMetricsBatchEntryId(UUID.randomUUID());

            String body = message.toString();
            // Adding message in queue
            metricsQueue.prepareQueueForAsyncSendMessage(body, requestId);

            if (LOGGER.D().isDebugEnabled()) {
				LOGGER.D().debugLog(Logger.T, "service reporting pushing into MessageQueue with requestid : {} and message : {}",requestId, MetricsUtils.getPayloadToLog(message));
            }
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error while pushing message into queue with name {}",
                    this.sqsQueueUrl);
            LOGGER.E().errorLog(Logger.T, "{}", e);
        }
        // Returns true even when queuing throws, because the error is only logged. As a result,
        // the base class never records Failure for this service.
        return true;
    }

    @Override
    protected List<JSONArray> splitEventsIntoBatches(JSONArray events) {
        // Splitting is handed to MetricsUtils with the configured byte limit, so one request's
        // events can span several messages.
        return MetricsUtils.splitEventsIntoBatches(events, this.batchSizeInBytes);
    }

    @Override
    public void pushJobNotificationMessage(String jobNotification) {
        try {
            LOGGER.D().debugLog(Logger.T, "Job Notification Message : {}", jobNotification);
			// Requires a configured job queue. When the queue is null, the resulting exception is
			// caught and logged like any send error.
			String messageId = jobNotifcationQueue.sendMessage(jobNotification);
			if (StringUtils.isNotBlank(messageId)) {
				LOGGER.D().debugLog(Logger.T,"Successfully placed your message and message id : {}", messageId);
			}
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error while pushing job notification message to job queue ",e);
        }
    }

    @Override
    public void shutdown() {
		// The async thread is stopped before the client it sends through is shut down.
		metricsQueue.stopAsyncThread();
		metricsQueue.shutdownClient();
		if(jobNotifcationQueue != null) {
			jobNotifcationQueue.shutdownClient();
		}
    }

    // Base-36 form of the UUID, left padded with zeros to 25 characters
    static String getMetricsBatchEntryId(UUID uuid) {
        // A 128-bit value is at most 2^128 - 1, about 3.4e38. That needs 25 base-36 digits, since
        // 36^24 is about 2.2e37 and 36^25 about 8.1e38, so padding makes every id exactly 25
        // characters.
        int base36 = 36;
        BigInteger bi = getBigIntegerFromUUID(uuid);

        return StringUtils.leftPad(bi.toString(36), 25, "0");
    }
    
    private static BigInteger getBigIntegerFromUUID(UUID uuid) {
		int size = 16;
		// The 16 bytes hold the most significant half followed by the least significant half in
		// big-endian order. Signum 1 reads them as unsigned, so a UUID with its top bit set still
		// gives a positive number and the id has no minus sign.
		ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
		bb.putLong(uuid.getMostSignificantBits());
		bb.putLong(uuid.getLeastSignificantBits());
		return new BigInteger(1, bb.array());
	}
}
