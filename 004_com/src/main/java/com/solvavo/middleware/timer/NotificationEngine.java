/*
 * Fetches notifications newer than a given timestamp, groups them by tenant id, runs one
 * NotificationThread per tenant on a fixed thread pool and waits for them to finish. The fluent
 * with... setters change this shared instance and return it, so callers set processors and DAOs
 * before process on every run. Futures from each call are appended to previousFutures, which keeps
 * growing across calls, and all of them are waited on before process returns. The result is the
 * grouped notification set, which carries the timestamp the caller stores for its next fetch.
 */
package com.solvavo.middleware.timer;

import com.wellato.middleware.dbcommons.dao.NodeNotifierDAO;
import com.wellato.middleware.dbcommons.dao.NodeStatusDAO;
import com.wellato.middleware.dbcommons.entity.NodeInfo;
import com.wellato.middleware.dbcommons.entity.TenantNotifications;
import com.wellato.middleware.dbcommons.entity.TimerNotification;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.util.NamedThreadFactory;
import com.solvavo.middleware.common.TenantProperties;
import com.solvavo.middleware.common.TimerProperties;
import com.solvavo.middleware.timer.observers.NotificationObserver;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static com.wellato.mobilefabric.temenos.Logger.T;

public class NotificationEngine {

    private static final Logger LOGGER = Logger.getLogger(NotificationEngine.class);

    private Map<String, NotificationObserver> notificationProcessorsMap = new HashMap<>();
    private NodeStatusDAO nodeStatusDAO;
    private NodeNotifierDAO nodeNotifierDAO;
    /**
     * Timeout in minutes for one invokeAll batch, taken from tenant configuration unless
     * withThreadTimeout replaces it.
     */
    private int timeout = TenantProperties.TIMER_THREAD_TIMEOUT.getFromConfig();
    private final ExecutorService executor;
    private final List<Future<Void>> previousFutures;

    public NotificationEngine(int threadCount) {
        this.previousFutures = new ArrayList<>();
        this.executor = Executors.newFixedThreadPool(threadCount, new NamedThreadFactory("KONY-SERVER-NOTIFICATION-ENGINE-THREAD-POOL-", true));
    }

    public NotificationEngine withProcessors(Map<String, NotificationObserver> notificationProcessors) {
        this.notificationProcessorsMap = notificationProcessors;
        return this;
    }

    public NotificationEngine withThreadTimeout(int threadTimeout) {
        this.timeout = threadTimeout;
        return this;
    }

    public NotificationEngine withNodeStatusDAO(NodeStatusDAO nodeStatusDao) {
        this.nodeStatusDAO = nodeStatusDao;
        return this;
    }

    public NotificationEngine withNodeNotifierDAO(NodeNotifierDAO nodeNotifierDao) {
        this.nodeNotifierDAO = nodeNotifierDao;
        return this;
    }

    public TenantNotifications process(Timestamp timestamp) {
        try {
            // Fetch notifications grouped by tenant
            TenantNotifications tenantsNotificationsByGroupId = nodeNotifierDAO.getNotifications(timestamp, TimerNotification::getTenantId);

            if (!tenantsNotificationsByGroupId.getGroupIds().isEmpty()) {
                // Create notification threads
                Set<Callable<Void>> callables = createNotificationThreads(tenantsNotificationsByGroupId);
                // Invoke all threads
                previousFutures.addAll(executor.invokeAll(callables, timeout, TimeUnit.MINUTES));
                // Waits on every future collected so far, including those from earlier calls.
                TimerUtils.waitForPreviousThreadsToComplete(previousFutures);
            } else {
                LOGGER.D().debugLog(T, "No new notifications found");
            }
            // Returned even when no groups were found, so the caller still receives the timestamp.
            return tenantsNotificationsByGroupId;
        } catch (Exception e) {
            LOGGER.E().errorLog(T, "Error occurred in Processing Notifications ", e);
        }
        // Any exception, such as a DAO failure, ends with null instead of a result.
        return null;
    }

    protected Set<Callable<Void>> createNotificationThreads(TenantNotifications notificationsByGroupId) throws SQLException {
        // Get Node Info for this middleware node
        String nodeId = TimerProperties.NODE_ID.getFromConfig();
        // Looked up on every call; with no row for this node the returned set is empty, so no
        // tenant is processed in that run.
        NodeInfo nodeInfo = nodeStatusDAO.getNodeInfo(nodeId);
        Set<Callable<Void>> callables = new HashSet<>();
        if (nodeInfo != null) {
            Set<String> groupIds = notificationsByGroupId.getGroupIds();

            for (String groupId : groupIds) {
                // All threads share the same processor map and node info; only the notification
                // list and group id differ.
                NotificationThread notificationThread = new NotificationThread(
                        notificationProcessorsMap,
                        notificationsByGroupId.getNotificationsByGroupId(groupId),
                        groupId,
                        nodeInfo
                );
                callables.add(notificationThread);
            }
        } else {
            LOGGER.E().errorLog(T, "Skipping Timer as Node Info is null");
        }
        return callables;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
