/*
 * Drives the timer in multi-tenant mode: each run waits for the previous run's per-tenant tasks,
 * processes node notifications from the last stored notification timestamp, stores the new one,
 * then runs one task per active tenant on the notification engine's executor. Each task reloads
 * its tenant's services and assets, rebuilds the frontend resource identifier and reloads
 * configurable properties, using the per-tenant bookkeeping kept by the base class. A health-check
 * observer is added to the base observers.
 */
package com.solvavo.middleware.timer;

import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.middleware.dbcommons.dao.MultiTenantNodeNotifierDAO;
import com.wellato.middleware.dbcommons.dao.MultiTenantNodeStatusDAO;
import com.wellato.middleware.dbcommons.dao.NodeNotifierDAO;
import com.wellato.middleware.dbcommons.dao.NodeStatusDAO;
import com.wellato.middleware.dbcommons.entity.TenantNotifications;
import com.solvavo.middleware.common.TenantProperties;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.service.MultiTimerCacheUpdateService;
import com.solvavo.middleware.service.TimerCacheUpdateService;
import com.solvavo.middleware.tenant.TenantException;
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
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KonyIntegrationMultiTenantTimer extends AbstractKonyTimer {

    private static final Logger LOGGER = LogManager.getLogger(KonyIntegrationMultiTenantTimer.class);

    /**
     * The same configured value is given to the engine as its thread timeout and used as a limit
     * in minutes for invokeAll.
     */
    private final int timeout = (Integer) TenantProperties.TIMER_THREAD_TIMEOUT.getFromConfig();
    /**
     * Futures from earlier runs are kept so the next run can wait on them before starting.
     */
    private final List<Future<Void>> previousFutures = new ArrayList<>();

    /**
     * The multi-tenant notifier and status DAOs are shared by the notification engine and the
     * health-check observer.
     */
    private final NodeNotifierDAO nodeNotifierDAO = DAOFactory.getDAO(MultiTenantNodeNotifierDAO.class);
    private final NodeStatusDAO nodeStatusDAO = DAOFactory.getDAO(MultiTenantNodeStatusDAO.class);

    private final NotificationEngine notificationEngine = new NotificationEngine(
            (Integer) TenantProperties.TIMER_THREAD_COUNT.getFromConfig()
    );

    public KonyIntegrationMultiTenantTimer(EnvironmentConfigBean environmentConfigBean,
                                           WritableTenantEnvManager<AppCache> tenantEnvManager)
            throws SQLException {
        super(environmentConfigBean, tenantEnvManager);
        // The engine receives the same map instance the base class fills, so observers registered
        // later by initialize() are in it.
        notificationEngine.withProcessors(getNotificationProcessorsMap());
        notificationEngine.withThreadTimeout(timeout);
    }

    @Override
    public void performTimerUpdateTask() {

        TimerUtils.waitForPreviousThreadsToComplete(previousFutures);

        try {
            // Processing starts from the stored notification timestamp; if the result's timestamp
            // is null, setNotificationTimeStamp keeps the previous one.
            TenantNotifications processedNotifications = getNotificationEngine()
                    .withNodeStatusDAO(nodeStatusDAO)
                    .withNodeNotifierDAO(nodeNotifierDAO)
                    .process(getNotificationsLastUpdatedTimeStamp());

            //Set the last notification timestamp
            setNotificationTimeStamp(processedNotifications.getLastNotificationTimeStamp());

            Set<String> tenantIdentifiers = getTenantEnvManager().getReadableTenantEnvManager().getActiveTenants();

            LOGGER.debug("List of active tenants : {}", tenantIdentifiers);

            Set<Callable<Void>> callables = getCallablesList(tenantIdentifiers);

            // invokeAll blocks until every tenant task finishes or the timeout in minutes expires,
            // cancelling any still running at that point.
            previousFutures.addAll(notificationEngine.getExecutor().invokeAll(callables, timeout, TimeUnit.MINUTES));
        } catch (Exception e) {
            // Any failure is logged so the run ends normally; the base class's single-tenant
            // environment reload is not performed here.
            LOGGER.error("Error occurred in Timer ", e);
        }
    }

    @Override
    public void addObservers(Map<String, NotificationObserver> observers) {
        super.addObservers(observers);
        // The base observers are registered first, then the health-check observer under its own
        // action name.
        addNotificationObserver(TimerActions.HEALTH_CHECK.name(),
                new HealthCheckNotificationProcessor(nodeStatusDAO));
    }

    protected Set<Callable<Void>> getCallablesList(Set<String> tenantIdentifiers) throws TenantException {
        Set<Callable<Void>> callables = new HashSet<>();
        for (String tenantIdentifier : tenantIdentifiers) {
            // A TenantException for any tenant aborts building the whole set, so no tenant task is
            // run that pass.
            String schemaName = getTenantEnvManager().getReadableTenantEnvManager().getTenantBean(tenantIdentifier).getSchemaName();
            // TimerThread does not override equals, so every instance is kept in the HashSet.
            callables.add(new TimerThread(tenantIdentifier, schemaName));
        }
        return callables;
    }

    protected NotificationEngine getNotificationEngine() {
        return notificationEngine;
    }

    private class TimerThread implements Callable<Void> {
        private final String tenantIdentifier;
        private final String schemaName;

        TimerThread(String tenantIdentifier, String schemaName) {
            this.tenantIdentifier = tenantIdentifier;
            this.schemaName = schemaName;
        }

        @Override
        public Void call() throws Exception {

            LOGGER.debug("Started the timer process for the tenant with tenant identifier : {}", tenantIdentifier);
            // A fresh service is created per call, bound to this tenant and its schema.
            TimerCacheUpdateService timerCacheUpdateService = new MultiTimerCacheUpdateService(getTenantEnvManager(),
                    tenantIdentifier,
                    schemaName);

            // Taken outside the try; on a tenant's first pass it holds null lists and a -1
            // timestamp.
            TimerDataObject timerDataObject = getLoadedServiceIdsAndAssetTypes(tenantIdentifier);
            AppCache appCache = null;

            try {
                appCache = getTenantEnvManager().getReadableTenantEnvManager().getTenantBean(tenantIdentifier).getAppCache();

                //reload service and asset configuration
                TimerDataObject totalServicesInDbWithTime = timerCacheUpdateService
                        .reloadUpdateServicesAndRemoveDeletedServices(timerDataObject);

                // The result is stored so it becomes the input snapshot for the next pass.
                saveServiceUpdatedTimeAndServicesInDb(tenantIdentifier, totalServicesInDbWithTime);

                //build the collected resource identifier
                appCache.getFrontendResourceIdentifier().getResourceIdentifierBuilder().build();

                //reload the updated configurable parameters
                loadConfigurableProperties(tenantIdentifier, timerCacheUpdateService);

            } catch (Throwable e) {
                // Throwable is caught so a failure in one tenant is logged and its task still
                // returns normally, without affecting the others.
                LOGGER.error("error occurred while loading apps and assets with tenant identifier: {}", tenantIdentifier, e);
            } finally {
                // Runs even when loading failed, and receives null if getAppCache() was never
                // reached.
                TimerUtils.initializeAdapterAndClearDataAdapterCache(appCache);
            }
            return null;
        }
    }
}
