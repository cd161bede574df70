/*
 * Sends messages to an Amazon SQS queue either at once through sendMessage or asynchronously:
 * callers add entries to an in-memory buffer, and one daemon thread started by startAsyncThread
 * drains it into batch sends. nextBatch takes the first waiting entry, then peeks and polls more
 * while the batch stays within 10 messages and 256 KB of UTF-8 body. stopAsyncThread clears the
 * running flag, interrupts the sender and waits up to 30 seconds for it, then sends whatever
 * remains on the calling thread. The SQS client is built lazily under double-checked locking, and
 * after shutdownClient the next use builds a new one.
 */
package com.wellato.mobilefabric.cloudqueue.impl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.BatchResultErrorEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchResult;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.wellato.mobilefabric.cloudqueue.CloudQueue;
import com.wellato.mobilefabric.temenos.Logger;

/**
 * An Amazon SQS queue, reached through the AWS SDK. The client is made on first use, in the region of the
 * queue URL (https://sqs.REGION.amazonaws.com/...) or else the SDK's default region. The background sender
 * sends buffered messages in batches of at most 10 messages and 256 KB, the SQS limits.
 */
public class AWSCloudQueue implements CloudQueue {

    private static final Logger LOGGER = Logger.getLogger(AWSCloudQueue.class);
    private static final Pattern REGION_IN_URL = Pattern.compile("^https?://sqs[.-]([a-z0-9-]+)\\.amazonaws\\.com");
    private static final int MAX_BATCH_MESSAGES = 10;
    private static final int MAX_BATCH_BYTES = 256 * 1024;

    private final String queueUrl;
    /**
     * Unbounded, so adding never blocks or fails for capacity; entries stay until the sender or a
     * flush takes them.
     */
    private final BlockingQueue<SendMessageBatchRequestEntry> buffer = new LinkedBlockingQueue<>();
    private volatile AmazonSQS client;
    private volatile boolean running;
    private Thread sender;

    public AWSCloudQueue(final String queueUrl) {
        this.queueUrl = queueUrl;
    }

    @Override
    public String sendMessage(final String message) {
        return client().sendMessage(new SendMessageRequest(queueUrl, message)).getMessageId();
    }

    @Override
    public void prepareQueueForAsyncSendMessage(final String message, final String messageId) {
        // The message id becomes the batch entry id that SQS reports back for refused entries; SQS
        // requires ids to be unique within one batch.
        buffer.add(new SendMessageBatchRequestEntry(messageId, message));
    }

    @Override
    public synchronized void startAsyncThread() {
        // A second start while the sender exists is ignored; start and stop are synchronized, so
        // they cannot interleave.
        if (sender != null) {
            return;
        }
        running = true;
        sender = new Thread(this::sendBuffered, "KONY-SERVER-SQS-SENDER");
        sender.setDaemon(true);
        sender.start();
    }

    @Override
    public synchronized void stopAsyncThread() {
        if (sender == null) {
            return;
        }
        running = false;
        // The interrupt wakes the sender from its one-second poll, so it sees running is false
        // without waiting for the timeout.
        sender.interrupt();
        try {
            sender.join(TimeUnit.SECONDS.toMillis(30));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        sender = null;
        // Sends the remaining entries on the caller's thread, including a batch the sender put
        // back when its send failed during stopping.
        flush();
    }

    @Override
    public synchronized void shutdownClient() {
        if (client != null) {
            client.shutdown();
            client = null;
        }
    }

    private void sendBuffered() {
        while (running) {
            try {
                // The one-second timeout lets the loop recheck running even when no message
                // arrives.
                final SendMessageBatchRequestEntry first = buffer.poll(1, TimeUnit.SECONDS);
                if (first != null) {
                    final List<SendMessageBatchRequestEntry> batch = nextBatch(first);
                    try {
                        sendBatch(batch);
                    } catch (RuntimeException e) {
                        // While still running, a failed batch goes to the outer handler, which
                        // logs it and moves on without resending; once stopping, the batch is put
                        // back for the final flush and the thread ends.
                        if (running) {
                            throw e;
                        }
                        buffer.addAll(batch);
                        return;
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt while still running is ignored, and polling resumes.
                if (!running) {
                    return;
                }
            } catch (RuntimeException e) {
                LOGGER.E().errorLog(Logger.T, "Could not send messages to queue {}", queueUrl, e);
            }
        }
    }

    /** Sends everything still buffered. */
    private void flush() {
        SendMessageBatchRequestEntry first;
        // A failed batch is logged and the loop continues with the next entries; the failed
        // entries are not put back.
        while ((first = buffer.poll()) != null) {
            try {
                sendBatch(nextBatch(first));
            } catch (RuntimeException e) {
                LOGGER.E().errorLog(Logger.T, "Could not send messages to queue {}", queueUrl, e);
            }
        }
    }

    private List<SendMessageBatchRequestEntry> nextBatch(final SendMessageBatchRequestEntry first) {
        final List<SendMessageBatchRequestEntry> batch = new ArrayList<>();
        batch.add(first);
        int bytes = sizeOf(first);
        SendMessageBatchRequestEntry next;
        // Peeking before polling keeps an entry that would overflow the byte limit at the head for
        // the next batch: with 200 KB taken, a 100 KB message waits. A single message over 256 KB
        // still makes a batch of one.
        while (batch.size() < MAX_BATCH_MESSAGES && (next = buffer.peek()) != null
                && bytes + sizeOf(next) <= MAX_BATCH_BYTES) {
            batch.add(buffer.poll());
            bytes += sizeOf(next);
        }
        return batch;
    }

    private void sendBatch(final List<SendMessageBatchRequestEntry> batch) {
        final SendMessageBatchResult result = client()
                .sendMessageBatch(new SendMessageBatchRequest(queueUrl).withEntries(batch));
        // A batch call can succeed while SQS refuses some entries; those are only logged, not
        // resent.
        for (BatchResultErrorEntry failed : result.getFailed()) {
            LOGGER.E().errorLog(Logger.T, "Queue {} refused message {}: {} {}", queueUrl, failed.getId(),
                    failed.getCode(), failed.getMessage());
        }
    }

    private static int sizeOf(final SendMessageBatchRequestEntry entry) {
        // Counts only the UTF-8 bytes of the body, not ids or attributes; a null body counts as 0.
        return entry.getMessageBody() == null ? 0 : entry.getMessageBody().getBytes(StandardCharsets.UTF_8).length;
    }

    private AmazonSQS client() {
        AmazonSQS current = client;
        if (current == null) {
            synchronized (this) {
                // Checked again under the lock, so threads racing on first use build only one
                // client, which the volatile field publishes.
                if (client == null) {
                    final AmazonSQSClientBuilder builder = AmazonSQSClientBuilder.standard();
                    final Matcher matcher = queueUrl == null ? null : REGION_IN_URL.matcher(queueUrl);
                    if (matcher != null && matcher.find()) {
                        // Without a match, the builder keeps the SDK's default region resolution.
                        builder.setRegion(matcher.group(1));
                    }
                    client = builder.build();
                }
                current = client;
            }
        }
        return current;
    }
}
