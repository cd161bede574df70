package com.solvavo.middleware.api.events.impl;

import com.solvavo.middleware.api.events.EventSubscriber;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.websocket.Session;

/**
 * Liveness data of one client websocket session: the pings left before it is closed, the times of
 * the last ping, pong and message, and the subscriber that forwards events to the session.
 */
public class SessionHeartbeat {

    private final Session userSession;
    private final AtomicInteger retry;
    private final AtomicLong lastPingAt;
    private final AtomicLong lastPongReceived;
    private final AtomicLong lastMessageOnInMillis;
    private volatile EventSubscriber sessionEventSubscriber;

    public SessionHeartbeat(Session userSession) {
        this.userSession = userSession;
        this.retry = new AtomicInteger(EventProperties.MAX_RETRY_COUNT.getFromConfig());
        long now = System.currentTimeMillis();
        this.lastPingAt = new AtomicLong(0);
        this.lastPongReceived = new AtomicLong(0);
        // a new session counts as active now, so the idle timeout starts from its registration
        this.lastMessageOnInMillis = new AtomicLong(now);
    }

    public Session getUserSession() {
        return userSession;
    }

    public AtomicInteger getRetry() {
        return retry;
    }

    public AtomicLong getLastPingAt() {
        return lastPingAt;
    }

    public AtomicLong getLastPongReceived() {
        return lastPongReceived;
    }

    public AtomicLong getLastMessageOnInMillis() {
        return lastMessageOnInMillis;
    }

    public EventSubscriber getSessionEventSubscriber() {
        return sessionEventSubscriber;
    }

    public void setSessionEventSubscriber(EventSubscriber sessionEventSubscriber) {
        this.sessionEventSubscriber = sessionEventSubscriber;
    }
}
