/*
 * Runs pending timer notifications in parallel, one task per group. process asks the notifier DAO
 * for notifications grouped by tenant id and builds a NotificationThread for each group. It runs
 * those threads on a fixed pool with a timeout, then clears the futures list. Both DAOs must be
 * set through the with* methods before process is called. Any failure makes process return null
 * rather than throw.
 */
package com.solvavo.middleware.timer;

import com.wellato.middleware.dbcommons.dao.NodeNotifierDAO;
import com.wellato.middleware.dbcommons.dao.NodeStatusDAO;
import com.wellato.middleware.dbcommons.entity.NodeInfo;
import com.wellato.middleware.dbcommons.entity.TenantNotifications;
import com.wellato.middleware.dbcommons.entity.TimerNotification;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for executing the Pending Notifications
 * for a given Tenant
 *
 * @see TimerNotification
 */
public class NotificationEngine {
    private static final Logger LOGGER = LogManager.getLogger(NotificationEngine.class);

    /**
     * This map is shared by reference with every NotificationThread, and withProcessors replaces
     * it rather than merging into it.
     */
    private Map<String, NotificationObserver> notificationProcessorsMap = new HashMap<>();
    private NodeStatusDAO nodeStatusDAO;
    private NodeNotifierDAO nodeNotifierDAO;
    /**
     * The default comes from tenant config when the engine is built and is read as an Integer;
     * process treats it as minutes.
     */
    private int timeout = (Integer) TenantProperties.TIMER_THREAD_TIMEOUT.getFromConfig();
    /**
     * The pool size is fixed at construction and the pool lives as long as the engine; getExecutor
     * exposes it.
     */
    private final ExecutorService executor;
    /**
     * Futures from one run are collected here and cleared by
     * TimerUtils.waitForPreviousThreadsToComplete before process returns.
     */
    private final List<Future<Void>> previousFutures = new ArrayList<>();

    /**
     * threadCount must be positive, because Executors.newFixedThreadPool throws
     * IllegalArgumentException otherwise.
     */
    public NotificationEngine(int threadCount) {
        executor = Executors.newFixedThreadPool(threadCount);
    }

    public NotificationEngine withProcessors(Map<String, NotificationObserver> notificationProcessorsMap) {
        this.notificationProcessorsMap = notificationProcessorsMap;
        return this;
    }

    public NotificationEngine withThreadTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public NotificationEngine withNodeStatusDAO(NodeStatusDAO nodeStatusDAO) {
        this.nodeStatusDAO = nodeStatusDAO;
        return this;
    }

    public NotificationEngine withNodeNotifierDAO(NodeNotifierDAO nodeNotifierDAO) {
        this.nodeNotifierDAO = nodeNotifierDAO;
        return this;
    }

    /**
     * Groups found for tenants A and B give two NotificationThreads run side by side. The fetched
     * notifications are returned even when no thread was created, for example when node info is
     * missing.
     */
    public TenantNotifications process(Timestamp timestamp) {
        try {
            // Fetching the filtering notifications
            TenantNotifications notificationsByGroupId = nodeNotifierDAO.getNotifications(timestamp, TimerNotification::getTenantId);
            // When no groups are found, the pool is never touched.
            if (!notificationsByGroupId.getGroupIds().isEmpty()) {

                // Create NotificationThread Tasks
                Set<Callable<Void>> callables = createNotificationThreads(notificationsByGroupId);

                // Invoke all NotificationThread Tasks in parallel
                previousFutures.addAll(executor.invokeAll(callables, this.timeout, TimeUnit.MINUTES));
                // Wait for the timer threads to complete
                TimerUtils.waitForPreviousThreadsToComplete(previousFutures);
            } else {
                LOGGER.debug("No new notifications found");
            }

            // Return the TenantNotifications that were processed
            return notificationsByGroupId;
        } catch (Exception e) {
            LOGGER.error("Error occurred in Processing Notifications ", e);
            // A null result signals failure, unlike the empty TenantNotifications returned when
            // nothing is pending.
            return null;
        }
    }

    /**
     * It looks up this node's info by the configured NODE_ID. When that info is null, the method
     * returns an empty set, and invokeAll then runs nothing.
     */
    protected Set<Callable<Void>> createNotificationThreads(TenantNotifications notificationsByGroupId) throws SQLException {
        //Populate and Invoke Multiple threads to Process the notifications
        String nodeId = (String) TimerProperties.NODE_ID.getFromConfig();
        NodeInfo nodeInfo = nodeStatusDAO.getNodeInfo(nodeId);

        Set<Callable<Void>> callables = new HashSet<>();
        if (nodeInfo != null) {

            //Populate the List of NotificationThreads which is a Callable<Void>
            Set<String> groupIds = notificationsByGroupId.getGroupIds();
            for (String groupId : groupIds) {
                NotificationThread notificationThread =
                        new NotificationThread(notificationProcessorsMap, notificationsByGroupId.getNotificationsByGroupId(groupId), groupId, nodeInfo);
                callables.add(notificationThread);
            }
        } else {
            LOGGER.error("Skipping Timer as Node Info is null");
        }
        return callables;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
