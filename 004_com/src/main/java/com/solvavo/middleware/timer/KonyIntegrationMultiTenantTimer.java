/*
 * Runs the timer cycle for every active tenant. Each cycle first waits for the previous cycle's
 * tenant tasks. It then processes node notifications through a NotificationEngine from the last
 * stored notification timestamp and stores the new one. Finally it submits one TimerThread per
 * active tenant to the engine's executor. Each TimerThread reloads its tenant's services, assets
 * and configurable properties into the per-tenant caches of the base class. A failure in one
 * tenant is logged inside that tenant's task and does not stop the others.
 */
package com.solvavo.middleware.timer;

import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.middleware.dbcommons.dao.MultiTenantNodeNotifierDAO;
import com.wellato.middleware.dbcommons.dao.MultiTenantNodeStatusDAO;
import com.wellato.middleware.dbcommons.dao.NodeNotifierDAO;
import com.wellato.middleware.dbcommons.dao.NodeStatusDAO;
import com.wellato.middleware.dbcommons.entity.TenantNotifications;
import com.wellato.mobilefabric.temenos.Logger;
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

public class KonyIntegrationMultiTenantTimer extends AbstractKonyTimer {
    private static final Logger LOGGER = Logger.getLogger(KonyIntegrationMultiTenantTimer.class);
    /**
     * Read once at construction; used both as the engine's thread timeout and as the invokeAll
     * limit in minutes.
     */
    private final int timeout = (Integer) TenantProperties.TIMER_THREAD_TIMEOUT.getFromConfig();
    /**
     * Futures from earlier cycles, waited on at the start of the next cycle so tenant work from
     * two cycles does not overlap.
     */
    private final List<Future<Void>> previousFutures = new ArrayList<>();

    private final NodeNotifierDAO nodeNotifierDAO = DAOFactory.getDAO(MultiTenantNodeNotifierDAO.class);
    private final NodeStatusDAO nodeStatusDAO = DAOFactory.getDAO(MultiTenantNodeStatusDAO.class);
    private final NotificationEngine notificationEngine;

    public KonyIntegrationMultiTenantTimer(EnvironmentConfigBean environmentConfigBean,
            WritableTenantEnvManager<AppCache> tenantEnvManager) throws SQLException {
        super(environmentConfigBean, tenantEnvManager);
        // The thread count comes from TIMER_THREAD_COUNT. The engine receives this instance's
        // observer map before initialize() fills it.
        this.notificationEngine = new NotificationEngine((Integer) TenantProperties.TIMER_THREAD_COUNT.getFromConfig());
        notificationEngine.withProcessors(getNotificationProcessorsMap());
        notificationEngine.withThreadTimeout(timeout);
    }

    @Override
    public void performTimerUpdateTask() {
        // Blocks until the previous cycle's tenant tasks are done before any new notification or
        // tenant work starts.
        TimerUtils.waitForPreviousThreadsToComplete(previousFutures);
        try {

            // Process Notifications
            TenantNotifications processedNotifications = getNotificationEngine()
                    .withNodeStatusDAO(nodeStatusDAO)
                    .withNodeNotifierDAO(nodeNotifierDAO)
                    .process(getNotificationsLastUpdatedTimeStamp());
            setNotificationTimeStamp(processedNotifications.getLastNotificationTimeStamp());

            // Run the timer actions for each active tenant
            Set<String> tenantIdentifiers = getTenantEnvManager().getReadableTenantEnvManager().getActiveTenants();
            LOGGER.D().debugLog(Logger.T, "List of active tenants : {}", new Object[] { tenantIdentifiers });
            Set<Callable<Void>> callables = getCallablesList(tenantIdentifiers);
            // invokeAll blocks until every task finishes or the timeout passes; tasks still
            // running at the timeout are cancelled by the executor.
            previousFutures.addAll(notificationEngine.getExecutor().invokeAll(callables, timeout, TimeUnit.MINUTES));
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error occurred in Timer ", e);
        }
    }

    @Override
    public void addObservers(Map<String, NotificationObserver> observers) {
        super.addObservers(observers);
        addNotificationObserver(TimerActions.HEALTH_CHECK.name(), new HealthCheckNotificationProcessor(nodeStatusDAO));
    }

    protected Set<Callable<Void>> getCallablesList(Set<String> tenantIdentifiers) throws TenantException {

        // TimerThread does not override equals, so each tenant contributes its own entry. A
        // TenantException from any tenant's bean aborts the whole list.
        Set<Callable<Void>> callables = new HashSet<>();
        for (String tenantIdentifier : tenantIdentifiers) {
            String schemaName = getTenantEnvManager()
                    .getReadableTenantEnvManager()
                    .getTenantBean(tenantIdentifier)
                    .getSchemaName();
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
            AppCache appCache;
            LOGGER.D().debugLog(Logger.T,
                    "Started the timer process for the tenant with tenant identifier : {}",
                    new Object[] { tenantIdentifier });
            TimerCacheUpdateService timerCacheUpdateService = new MultiTimerCacheUpdateService(
                    getTenantEnvManager(), tenantIdentifier, schemaName);
            TimerDataObject timerDataObject = getLoadedServiceIdsAndAssetTypes(tenantIdentifier);
            appCache = null;
            try {
                appCache = getTenantEnvManager()
                        .getReadableTenantEnvManager()
                        .getTenantBean(tenantIdentifier)
                        .getAppCache();
                TimerDataObject totalServicesInDbWithTime = timerCacheUpdateService
                        .reloadUpdateServicesAndRemoveDeletedServices(timerDataObject);
                saveServiceUpdatedTimeAndServicesInDb(tenantIdentifier, totalServicesInDbWithTime);
                appCache.getFrontendResourceIdentifier().getResourceIdentifierBuilder().build();

                loadConfigurableProperties(tenantIdentifier, timerCacheUpdateService);

            } catch (Throwable e) {
                LOGGER.E().errorLog(Logger.T, "error occurred while loading apps and assets with tenant identifier: {}",
                        new Object[] { tenantIdentifier, e });
                return null;
            } finally {
                // Runs even when getTenantBean failed, in which case appCache is still null.
                TimerUtils.initializeAdapterAndClearDataAdapterCache(appCache);
            }

            return null;

        }

    }

}
