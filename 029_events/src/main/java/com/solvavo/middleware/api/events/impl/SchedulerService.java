package com.solvavo.middleware.api.events.impl;

import com.google.gson.JsonObject;
import com.wellato.mobilefabric.util.NamedThreadFactory;

import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.websocket.CloseReason;
import javax.websocket.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @see SchedulerService#getInstance()
 */
public final class SchedulerService {
    private static final Logger LOGGER = LogManager.getLogger(SchedulerService.class);

    private static final String WEBSOCKET_SCHEDULER_THREAD_NAME = "KONY-SERVER-EVENTS-WEBSOCKET-MAIN-THREAD-POOL-";
    private static final String WEBSOCKET_WORKER_SCHEDULER_THREAD_NAME = "KONY-SERVER-EVENTS-WEBSOCKET-WORKER-THREAD-POOL-";
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static SchedulerService schedulerService;
    private static ScheduledExecutorService websocketHeartbeatMainExecutorService;
    private static ExecutorService webSocketHeartbeatWorkerExecutorService;

    /**
     * Keyed by the websocket session, so registering a session again replaces its heartbeat
     * instead of adding a second one.
     */
    private final Map<Session, SessionHeartbeat> sessionHeartbeats = new ConcurrentHashMap<>();


    /**
     * If value is already present in static field {@code schedulerService}, then it will return that value.
     * Otherwise creates the executors that drive the heartbeat mechanism for client sessions and schedules the pings.
     * <p>
     * Guarded by a lock on the class so that only one thread creates the instance while other threads
     * retrieve the cached instance.
     * </p>
     *
     * @return the shared scheduler service
     */
    public static SchedulerService getInstance() {
        LOGGER.debug("Getting instance of scheduler service.");
        // The unsynchronized first check lets callers skip the lock once the instance exists; the
        // second check inside the lock stops two threads from both building executors and
        // scheduling pings twice.
        if (schedulerService == null) {
            synchronized (SchedulerService.class) {
                if (schedulerService == null) {
                    // The instance is assigned before the executors are created, so a caller
                    // passing the outer check without the lock may see an instance whose executors
                    // are still null.
                    schedulerService = new SchedulerService();
                    websocketHeartbeatMainExecutorService = createExecutor();
                    webSocketHeartbeatWorkerExecutorService = createWorkerExecutor();
                    // Must run after both executors exist, since scheduling uses the main executor
                    // and every tick submits to the worker executor.
                    schedulerService.schedulePingMessages();
                }
            }
        }
        return schedulerService;
    }

    public void destroy() {
        LOGGER.info("Shutting down executor service");
        websocketHeartbeatMainExecutorService.shutdown();
        webSocketHeartbeatWorkerExecutorService.shutdown();
        awaitAndTerminate();
    }

    /**
     * Waits up to 5 seconds per pool in turn, so shutdown can take up to about 10 seconds before
     * forcing both pools down.
     */
    public void awaitAndTerminate() {
        try {
            // each pool gets up to 5 seconds to terminate before being forced down
            int waitForTerminationInSecs = 5;
            boolean isMainExecutorServiceTerminated = websocketHeartbeatMainExecutorService.awaitTermination(5, TimeUnit.SECONDS);
            boolean isWorkerExecutorServiceTerminated = webSocketHeartbeatWorkerExecutorService.awaitTermination(5, TimeUnit.SECONDS);
            if (!isMainExecutorServiceTerminated || !isWorkerExecutorServiceTerminated) {
                websocketHeartbeatMainExecutorService.shutdownNow();
                webSocketHeartbeatWorkerExecutorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            LOGGER.error("Error terminating websocket thread pool(s)", e);
        }
    }

    public void addOrUpdateSessionHeartbeat(Session session, SessionHeartbeat sessionHeartbeat) {
        sessionHeartbeats.put(session, sessionHeartbeat);
    }

    public void removeSessionHeartbeat(Session session) {
        sessionHeartbeats.remove(session);
    }

    /**
     * Gets the heartbeat for the session, or a new one if there is none registered.
     *
     * @param session the websocket session
     * @return the heartbeat of the session
     */
    public SessionHeartbeat getHeartbeatForSession(Session session) {
        // An unregistered session gets a fresh heartbeat that is not stored, so changes to it are
        // lost unless it is passed to addOrUpdateSessionHeartbeat.
        return sessionHeartbeats.getOrDefault(session, new SessionHeartbeat(session));
    }

    /**
     * Returns a snapshot set of the registered session heartbeats.
     *
     * @return the heartbeats
     */
    private Set<SessionHeartbeat> getHeartbeats() {
        // Copying into a set lets one ping round iterate while sessions are added or removed
        // concurrently.
        return sessionHeartbeats.values().stream().collect(Collectors.toSet());
    }

    /**
     * Schedules pinging of the clients of the registered sessions at a fixed rate
     */
    public void schedulePingMessages() {
        /*
        Note:
            From scheduleAtFixedRate documentation
            If any execution of the task encounters an exception, subsequent executions are suppressed.
            Otherwise, the task will only terminate via cancellation or termination of the executor.
        */
        websocketHeartbeatMainExecutorService.scheduleAtFixedRate(this::pingClients,
                EventProperties.EVENT_WEBSOCKET_PING_SCHEDULED_TIME_IN_SECONDS.getFromConfig(),
                EventProperties.EVENT_WEBSOCKET_PING_SCHEDULED_TIME_IN_SECONDS.getFromConfig(),
                TimeUnit.SECONDS);
    }

    /**
     * Ping clients in intervals and closes connections if retry exhausts or has idled out for more than a given time
     */
    private void pingClients() {
        LOGGER.debug("Starting to ping");

        // The parallel stream only spreads the submissions; the pings and closes themselves run on
        // the worker pool, bounded by its configured size.
        getHeartbeats().parallelStream().forEach(this::submitToWorker);
    }

    private void submitToWorker(SessionHeartbeat heartbeat) {
        webSocketHeartbeatWorkerExecutorService.submit(() -> {
            // A retry count of zero means earlier pings failed or found the session closed enough
            // times; the session is then closed instead of pinged.
            if (heartbeat.getRetry().get() == 0 || hasIdleTimeExpired(heartbeat)) {
                closeSession(heartbeat);
            } else {
                pingToClient(heartbeat);
            }
        });
    }

    private boolean hasIdleTimeExpired(SessionHeartbeat heartbeat) {
        // Example: an idle timeout of 30 minutes becomes 1,800,000 ms.
        long sessionMaxIdleTimeoutInMillis = TimeUnit.MILLISECONDS.convert(EventProperties.EVENT_WEBSOCKET_SESSION_IDLE_TIMEOUT_IN_MINS.getFromConfig(), TimeUnit.MINUTES);
        // Idle time counts from the last message recorded on the heartbeat, not from the last
        // ping.
        long sessionIdleTimeInMillis = System.currentTimeMillis() - heartbeat.getLastMessageOnInMillis().get();
        LOGGER.debug("Session max idle timeout {}", sessionMaxIdleTimeoutInMillis);
        LOGGER.debug("Session {} is idle for {}", heartbeat.getUserSession().getId(), sessionIdleTimeInMillis);
        return sessionIdleTimeInMillis > sessionMaxIdleTimeoutInMillis;
    }

    private void pingToClient(SessionHeartbeat heartbeat) {
        Session session = heartbeat.getUserSession();
        try {
            if (session.isOpen()) {
                LOGGER.trace("Going to ping client with session {}.", session.getId());
                JsonObject payloadJson = createPingPayload(session);
                ByteBuffer payload = ByteBuffer.wrap(payloadJson.toString().getBytes());
                session.getBasicRemote().sendPing(payload);
                // A successful ping resets the retry budget to the configured maximum, so only
                // consecutive failures lead to a close.
                heartbeat.getLastPingAt().set(System.currentTimeMillis());
                heartbeat.getRetry().set(EventProperties.MAX_RETRY_COUNT.getFromConfig());
                LOGGER.debug("Ping to client for session {} is successful.", session.getId());
            } else {
                LOGGER.debug("Session has been closed! Retrying again for session {}.", session.getId());
                // A closed session is not removed here; it is counted down until the next rounds
                // close it at zero.
                heartbeat.getRetry().decrementAndGet();
            }
        } catch (Exception e) {
            LOGGER.warn("Error in pinging clients for session {}.", session.getId(), e);
            // Any send failure counts as one failed attempt rather than stopping the scheduled
            // task.
            heartbeat.getRetry().decrementAndGet();
        }
    }

    private JsonObject createPingPayload(Session session) {
        JsonObject payloadJson = new JsonObject();
        payloadJson.addProperty("id", session.getId());
        payloadJson.addProperty("time", LocalDateTime.now().format(DATE_TIME_FORMATTER).toString());
        // Code 9 is sent in every ping payload together with the session id and the current time.
        payloadJson.addProperty("code", 9);
        LOGGER.debug("Server is pinging for payload {} for session {}.", payloadJson.toString(), session.getId());
        return payloadJson;
    }

    private void closeSession(SessionHeartbeat heartbeat) {
        Session session = heartbeat.getUserSession();
        try {
            LOGGER.debug("Session retry over. Closing session with id {}.", session.getId());
            session.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "SessionId: " + session.getId() + ", Client does not respond"));
        } catch (Exception e) {
            LOGGER.warn("Error closing session for session {}.", session.getId(), e);
        }
    }

    private static ScheduledExecutorService createExecutor() {
        return Executors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory(WEBSOCKET_SCHEDULER_THREAD_NAME, false)
        );
    }

    private static ExecutorService createWorkerExecutor() {
        return Executors.newFixedThreadPool(
                EventProperties.EVENT_WEBSOCKET_EXECUTOR_WORKER_SERVICE_POOL_SIZE.getFromConfig(),
                new NamedThreadFactory(WEBSOCKET_WORKER_SCHEDULER_THREAD_NAME, false)
        );
    }

    private SchedulerService() {
    }
}
