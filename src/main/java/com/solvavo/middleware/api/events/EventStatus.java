package com.solvavo.middleware.api.events;

/**
 * Life cycle of one event: NONE until it is notified, WAITING while queued, then PROCESSING while
 * subscribers run, ending in PROCESSED, or RETRYING / FAILED_TO_NOTIFY when a subscriber failed.
 * FAILED_TO_QUEUE means the queue was full when it was notified.
 */
public enum EventStatus {
    NONE,
    WAITING,
    FAILED_TO_QUEUE,
    PROCESSING,
    RETRYING,
    PROCESSED,
    FAILED_TO_NOTIFY
}
