/*
 * Runs as the repeating timer task for a single tenant, keeping that tenant's service cache and
 * app configuration in step with the database. initialize loads all services, seeds the
 * notification timestamp from the notifier table and loads configurable properties. Each run then
 * does three independent stages: the base-class update, processing new notifications through a
 * one-thread NotificationEngine, and reloading app config newer than the saved config timestamp.
 * The notification timestamp is the state shared across runs: each run passes the current value to
 * the engine and stores the value it returns. Each stage has its own catch, so a failure is logged
 * and the later stages still run.
 */
package com.solvavo.middleware.timer;

import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.middleware.dbcommons.dao.NodeNotifierDAO;
import com.wellato.middleware.dbcommons.dao.NodeStatusDAO;
import com.wellato.middleware.dbcommons.entity.TenantNotifications;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.service.DbTimerCacheUpdateServiceImpl;
import com.solvavo.middleware.service.TimerCacheUpdateService;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.timer.observers.HealthCheckNotificationProcessor;
import com.solvavo.middleware.timer.observers.NotificationObserver;
import com.solvavo.middleware.timer.observers.PublishNotificationObserver;
import com.solvavo.middleware.timer.observers.UnpublishNotificationObserver;
import com.solvavo.middleware.utilities.TimestampUtils;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import static com.wellato.mobilefabric.temenos.Logger.T;

public class KonyNotificationTimerImpl extends AbstractKonyTimer {

    private static final Logger LOGGER = Logger.getLogger(KonyNotificationTimerImpl.class);

    private final NodeNotifierDAO nodeNotifierDAO;
    private final NodeStatusDAO nodeStatusDAO;
    private final NotificationEngine notificationEngine;


    public KonyNotificationTimerImpl(EnvironmentConfigBean ecb, WritableTenantEnvManager<AppCache> tenantManager) throws SQLException {
        super(ecb, tenantManager);
        nodeNotifierDAO = DAOFactory.getDAO(NodeNotifierDAO.class);
        nodeStatusDAO = DAOFactory.getDAO(NodeStatusDAO.class);
        // One worker thread, so this timer's tenant groups are handled one at a time; the pool
        // lives as long as this timer object.
        notificationEngine = new NotificationEngine(1);
    }

    @Override
    public void initialize() {
        LOGGER.D().debugLog(T, "-------Timer Initialization Started-------");
        super.initialize();
        String singleTenantIdentifier = getSingleTenantIdentifier();
        TimerCacheUpdateService timerCacheUpdateService = new DbTimerCacheUpdateServiceImpl(getTenantEnvManager(), singleTenantIdentifier);
        try {
            // Fetched before any loading because the jar reload step below needs this tenant's
            // cache.
            AppCache konyAppCache = getTenantEnvManager().getReadableTenantEnvManager().getTenantBean(singleTenantIdentifier).getAppCache();
            // Read before loadAllServices; the first run hands this value to the engine as the
            // point to fetch notifications after.
            Timestamp lastNotificationTime = nodeNotifierDAO.getLastNotificationTimeStamp();
            LOGGER.D().debugLog(T, "Loading all the services into cache");
            timerCacheUpdateService.loadAllServices();
            setNotificationTimeStamp(lastNotificationTime);
            loadConfigurableProperties(singleTenantIdentifier, timerCacheUpdateService);
            TimerUtils.reloadJarsAndUpdateResourceTracerAndInitializeDataAdapter(konyAppCache, timerCacheUpdateService);
            LOGGER.D().debugLog(T, "-------Timer Initialization Finished-------");
        } catch (Exception e) {
            LOGGER.E().errorLog(T, "Error occured while loading all the services from db", e);
        }
    }

    @Override
    public void addObservers(Map<String, NotificationObserver> observers) {
        super.addObservers(observers);
        // Adds custom observers
        addNotificationObserver(TimerActions.HEALTH_CHECK.name(), new HealthCheckNotificationProcessor(nodeStatusDAO));
        // The publish observer receives the timestamp value as it stands when observers are added,
        // not a live reference to later updates.
        observers.put(TimerActions.SERVICES_PUBLISH.name(), new PublishNotificationObserver(getTenantEnvManager(),
                getNotificationsLastUpdatedTimeStamp()));
        observers.put(TimerActions.SERVICES_DELETE.name(), new UnpublishNotificationObserver(getTenantEnvManager()));
    }

    @Override
    public void performTimerUpdateTask() {
        LOGGER.D().debugLog(T, "-----------------------------------------------Timer Started----------------------------------------------");
        try {
            // A failure in the base update is logged here and the notification and config stages
            // below still run.
            super.performTimerUpdateTask();
        } catch (Exception e){
            LOGGER.E().errorLog(T, "Error occurred while updating environment ", e);
        }
        String singleTenantIdentifier = getSingleTenantIdentifier();
        // A fresh service bound to the tenant identifier is built on every run.
        TimerCacheUpdateService timerCacheUpdateService = new DbTimerCacheUpdateServiceImpl(getTenantEnvManager(), singleTenantIdentifier);
        try {
            LOGGER.D().debugLog(T, "Calling Engine to process notifications");
            TenantNotifications tenantNotifications = notificationEngine
                    .withProcessors(getNotificationProcessorsMap())
                    .withNodeStatusDAO(nodeStatusDAO)
                    .withNodeNotifierDAO(nodeNotifierDAO)
                    .process(getNotificationsLastUpdatedTimeStamp());
            // Reached only when the engine chain completes without throwing; otherwise the stored
            // timestamp is unchanged and the next run fetches from the same point again.
            setNotificationTimeStamp(tenantNotifications.getLastNotificationTimeStamp());
            LOGGER.D().debugLog(T, "Engine processing done");
        } catch (Throwable e) {
            LOGGER.E().errorLog(T, "error occurred while loading apps and assets ", e);
        }
        try {
            Timestamp configServerTimestamp = getAppConfigLastUpdatedTimeStamp(singleTenantIdentifier);
            Timestamp configLastReloadedTimestamp = timerCacheUpdateService.loadAllAppConfigFromDatabase(configServerTimestamp);
            // The reload timestamp is adjusted against the server timestamp by TimestampUtils
            // before it is saved as this tenant's config update time.
            Timestamp updatedConfigLastReloadTimestamp = TimestampUtils.incrementByOneSecIfNeeded(configServerTimestamp, configLastReloadedTimestamp);
            saveAppConfigUpdatedTime(singleTenantIdentifier, updatedConfigLastReloadTimestamp);
            // Properties are reloaded on every run after the config reload, whether or not any
            // config changed.
            loadConfigurableProperties(singleTenantIdentifier, timerCacheUpdateService);
        } catch (Throwable e) {
            LOGGER.E().errorLog(T, "Error occurred in Timer ", e);
        }
        LOGGER.D().debugLog(T, "----------------------------------------------Timer Finished---------------------------------------------");
    }
}
