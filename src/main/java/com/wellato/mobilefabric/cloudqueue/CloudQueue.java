package com.wellato.mobilefabric.cloudqueue;

/**
 * A message queue of a cloud provider. Messages go out one at a time ({@link #sendMessage(String)}) or in
 * batches from a local buffer that a background thread sends ({@link #prepareQueueForAsyncSendMessage}).
 */
public interface CloudQueue {

    /**
     * Sends one message now.
     *
     * @return the id the queue gave the message
     */
    String sendMessage(String message);

    /** Buffers a message for the background sender; the id identifies it within its batch. */
    void prepareQueueForAsyncSendMessage(String message, String messageId);

    /** Starts the background sender. */
    void startAsyncThread();

    /** Stops the background sender after it sent what is buffered. */
    void stopAsyncThread();

    /** Releases the connection to the queue service. */
    void shutdownClient();
}
