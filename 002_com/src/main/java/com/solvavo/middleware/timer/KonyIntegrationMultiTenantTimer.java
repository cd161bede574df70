/*
 * Runs one timer pass for a multi-tenant deployment. Each pass waits for the tenant tasks of
 * earlier passes, lets the shared notification engine handle notifications newer than the stored
 * timestamp, and saves the engine's last timestamp as the start point for the next pass. It then
 * submits one TimerThread per active tenant to a fixed thread pool and keeps the futures. The pool
 * size and the timeout come from tenant configuration and are also given to the notification
 * engine. Each TimerThread reloads that tenant's services, saves them with their update time,
 * rebuilds the frontend resource identifier and reloads configurable properties, then
 * reinitializes the adapter in a finally block.
 */
package com.solvavo.middleware.timer;

import com.wellato.middleware.dbcommons.DAOFactory;
import com.wellato.middleware.dbcommons.dao.MultiTenantNodeNotifierDAO;
import com.wellato.middleware.dbcommons.dao.MultiTenantNodeStatusDAO;
import com.wellato.middleware.dbcommons.dao.NodeNotifierDAO;
import com.wellato.middleware.dbcommons.dao.NodeStatusDAO;
import com.wellato.middleware.dbcommons.entity.TenantNotifications;
import com.solvavo.middleware.common.TenantProperties;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.service.MultiTimerCacheUpdateService;
import com.solvavo.middleware.service.TimerCacheUpdateService;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.timer.observers.HealthCheckNotificationProcessor;
import com.solvavo.middleware.timer.observers.NotificationObserver;

import java.sql.SQLException;
import java.util.ArrayList;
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
 * This is the Timer Thread executed for MultiTenancy, in which each thread is executed dedicatedly for a tenant.
 */
public class KonyIntegrationMultiTenantTimer extends AbstractKonyTimer {

    private static final Logger LOGGER = LogManager.getLogger(KonyIntegrationMultiTenantTimer.class);

    /**
     * Read once at construction; it sizes both the tenant pool and the notification engine's pool,
     * so e.g. 3 active tenants with a count of 2 run two at a time and the third waits in the
     * queue.
     */
    private final int threadCount;
    /**
     * Minutes that invokeAll waits for a pass's tenant tasks; by the ExecutorService contract,
     * tasks still running when it expires are cancelled. The same value is the engine's thread
     * timeout.
     */
    private final int timeout;
    private final ExecutorService executor;

    /**
     * Holds the futures of earlier passes, which the next call to performTimerUpdateTask hands to
     * TimerUtils before starting new tenant work.
     */
    private final List<Future<Void>> previousFutures;
    private final NodeNotifierDAO nodeNotifierDAO;
    private final NodeStatusDAO nodeStatusDAO;
    private final NotificationEngine notificationEngine;

    public KonyIntegrationMultiTenantTimer(EnvironmentConfigBean environmentConfigBean,
            WritableTenantEnvManager tenantEnvManager) throws SQLException {
        super(environmentConfigBean, tenantEnvManager);
        this.threadCount = (Integer) TenantProperties.TIMER_THREAD_COUNT.getFromConfig();
        this.timeout = (Integer) TenantProperties.TIMER_THREAD_TIMEOUT.getFromConfig();
        this.executor = Executors.newFixedThreadPool(this.threadCount);
        this.previousFutures = new ArrayList<>();
        // The multi-tenant DAO variants are used here, while the single-tenant timer asks
        // DAOFactory for the base DAO classes.
        this.nodeNotifierDAO = DAOFactory.getDAO(MultiTenantNodeNotifierDAO.class);
        this.nodeStatusDAO = DAOFactory.getDAO(MultiTenantNodeStatusDAO.class);
        this.notificationEngine = new NotificationEngine();
        this.notificationEngine.withThreadCount(this.threadCount);
        // Passes the inherited processors map before addObservers puts the health-check processor
        // into it.
        this.notificationEngine.withProcessors(notificationProcessorsMap);
        this.notificationEngine.withThreadTimeout(this.timeout);
    }

    @Override
    public void performTimerUpdateTask() {
        TimerUtils.waitForPreviousThreadsToComplete(previousFutures);
        try {
            // DAOs are set again on every pass, then process returns the notifications after the
            // stored timestamp; their last timestamp becomes the start of the next pass.
            TenantNotifications processedNotifications = getNotificationEngine().withNodeStatusDAO(nodeStatusDAO)
                    .withNodeNotifierDAO(nodeNotifierDAO).process(getNotificationsLastUpdatedTimeStamp());
            setNotificationTimeStamp(processedNotifications.getLastNotificationTimeStamp());

            // The active tenant set is read again on every pass, so a tenant activated between
            // passes gets a task on the next one.
            Set<String> tenantIdentifiers = tenantEnvManager.getReadableTenantEnvManager().getActiveTenants();

            LOGGER.debug("List of active tenants : {}", tenantIdentifiers);

            Set<Callable<Void>> callables = getCallablesList(tenantIdentifiers);

            // invokeAll blocks this timer thread until every tenant task ends or the timeout
            // passes; with an empty tenant set it returns an empty list at once.
            previousFutures.addAll(executor.invokeAll(callables, timeout, TimeUnit.MINUTES));
        } catch (Exception e) {
            // A failure anywhere in the pass, from notifications to submission, is only logged, so
            // no tenant task is submitted after it in this pass.
            LOGGER.error("Error occurred in Timer ", e);
        }
    }

    @Override
    public void addObservers(Map<String, NotificationObserver> observers) {
        super.addObservers(observers);
        // The health-check processor shares this timer's multi-tenant node status DAO.
        notificationProcessorsMap
                .put(TimerActions.HEALTH_CHECK.name(), new HealthCheckNotificationProcessor(nodeStatusDAO));
    }

    /**
     * Builds one task per tenant identifier, each carrying that tenant's schema name; a failed
     * bean lookup for any tenant throws out before a single task is returned, so no tenant runs in
     * that pass.
     */
    protected Set<Callable<Void>> getCallablesList(Set<String> tenantIdentifiers) throws TenantException {

        Set<Callable<Void>> callables = new HashSet<>();

        for (String tenantIdentifier : tenantIdentifiers) {

            String schemaName = tenantEnvManager.getReadableTenantEnvManager().getTenantBean(tenantIdentifier)
                    .getSchemaName();
            // create callable tasks which runs in parallel
            callables.add(new TimerThread(tenantIdentifier, schemaName));

        }
        return callables;
    }

    protected NotificationEngine getNotificationEngine() {
        return this.notificationEngine;
    }

    /**
     * This TimerThread implements Callable interface which runs the service restart logic for a
     * tenant dedicatedly
     */
    private class TimerThread implements Callable<Void> {

        /**
         * Identifies the tenant whose cache and bean this task uses.
         */
        private final String tenantIdentifier;
        /**
         * Schema name taken from the tenant bean when the task is built and handed to the cache
         * update service.
         */
        private final String schemaName;

        public TimerThread(final String tenantIdentifier, final String schemaName) {
            this.tenantIdentifier = tenantIdentifier;
            this.schemaName = schemaName;
        }

        @Override public Void call() throws Exception {
            LOGGER.debug("Started the timer process for the tenant with tenant identifier : {}", tenantIdentifier);

            // A new cache update service is made per task, bound to this tenant and schema, so
            // tasks for different tenants share no service state.
            TimerCacheUpdateService timerCacheUpdateService =
                    new MultiTimerCacheUpdateService(tenantEnvManager, tenantIdentifier, schemaName);

            // Called outside the try, so if it throws the exception reaches the future and the
            // finally block below does not run.
            TimerDataObject timerDataObject = getLoadedServiceIdsAndAssetTypes(tenantIdentifier);
            // Starts as null so the finally block still runs if the tenant bean lookup below
            // fails.
            AppCache appCache = null;
            try {
                appCache = (AppCache) tenantEnvManager.getReadableTenantEnvManager().getTenantBean(tenantIdentifier)
                        .getAppCache();
                // Returns the services now in the database with their times, which the next line
                // saves.
                TimerDataObject totalServicesInDbWithTime =
                        timerCacheUpdateService.reloadUpdateServicesAndRemoveDeletedServices(timerDataObject);
                saveServiceUpdatedTimeAndServicesInDb(tenantIdentifier, totalServicesInDbWithTime);
                // Rebuilt after the reload so the frontend identifiers follow the services just
                // loaded.
                appCache.getFrontendResourceIdentifier().getResourceIdentifierBuilder().build();
                loadConfigurableProperties(tenantIdentifier, timerCacheUpdateService);
            } catch (Throwable e) {
                LOGGER.error("error occurred while loading apps and assets with tenant identifier: {}", tenantIdentifier,
                        e);
                return null;
            } finally {
                TimerUtils.initializeAdapterAndClearDataAdapterCache(appCache);
            }

            return null;
        }
    }

}
