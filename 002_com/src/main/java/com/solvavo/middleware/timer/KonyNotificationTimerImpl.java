/*
 * Runs the timer for a single-tenant deployment. initialize loads every service for the one
 * tenant, stores the last notification timestamp from the database, and reloads jars, the resource
 * tracer and the data adapter. Each pass runs the base class's update, then lets the notification
 * engine handle new notifications on one thread, then reloads app configuration from the database
 * and saves its reload time. Each of the three stages has its own catch, so a failure in one is
 * logged and the next still runs.
 */
package com.solvavo.middleware.timer;

import com.wellato.middleware.dbcommons.DAOFactory;
import com.wellato.middleware.dbcommons.dao.NodeNotifierDAO;
import com.wellato.middleware.dbcommons.dao.NodeStatusDAO;
import com.wellato.middleware.dbcommons.entity.TenantNotifications;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KonyNotificationTimerImpl extends AbstractKonyTimer {

    private static final Logger LOGGER = LogManager.getLogger(KonyNotificationTimerImpl.class);

    private final NodeNotifierDAO nodeNotifierDAO;
    private final NodeStatusDAO nodeStatusDAO;
    private final NotificationEngine notificationEngine;



    public KonyNotificationTimerImpl(EnvironmentConfigBean ecb, WritableTenantEnvManager tenantManager)
            throws SQLException {
        super(ecb, tenantManager);
        this.nodeNotifierDAO = DAOFactory.getDAO(NodeNotifierDAO.class);
        this.nodeStatusDAO = DAOFactory.getDAO(NodeStatusDAO.class);
        // The engine is not set up here; performTimerUpdateTask gives it its thread count,
        // processors and DAOs on every pass.
        this.notificationEngine = new NotificationEngine();
    }

    @Override
    public void initialize() {
        super.initialize();

        String singleTenantIdentifier = getSingleTenantIdentifier();
        TimerCacheUpdateService timerCacheUpdateService =
                new DbTimerCacheUpdateServiceImpl(tenantEnvManager, singleTenantIdentifier);
        AppCache konyAppCache;

        try {
            konyAppCache =
                    (AppCache) tenantEnvManager.getReadableTenantEnvManager().getTenantBean(singleTenantIdentifier)
                            .getAppCache();
            // Read before the full service load, so a notification written while services load is
            // newer than this timestamp and is still handled by the first pass.
            Timestamp lastNotificationTime = nodeNotifierDAO.getLastNotificationTimeStamp();
            LOGGER.debug("Loading all the services into cache");
            timerCacheUpdateService.loadAllServices();
            // Set only after loadAllServices returns; if the load throws, the stored timestamp is
            // left as it was.
            setNotificationTimeStamp(lastNotificationTime);
            TimerUtils.reloadJarsAndUpdateResourceTracerAndInitializeDataAdapter(konyAppCache, timerCacheUpdateService);

        } catch (Exception e) {
            // Failures are only logged, so initialize returns normally and the timer can still be
            // scheduled with an incomplete cache.
            LOGGER.error("Error occured while loading all the services from db", e);
        }
    }

    @Override
    public void addObservers(Map<String, NotificationObserver> observers) {
        super.addObservers(observers);
        notificationProcessorsMap
                .put(TimerActions.HEALTH_CHECK.name(), new HealthCheckNotificationProcessor(nodeStatusDAO));
        // Unlike the multi-tenant timer, this one also adds publish and delete observers to the
        // caller's map.
        observers.put(TimerActions.SERVICES_PUBLISH.name(),
                new PublishNotificationObserver(tenantEnvManager, getNotificationsLastUpdatedTimeStamp()));
        observers.put(TimerActions.SERVICES_DELETE.name(), new UnpublishNotificationObserver(tenantEnvManager));
    }

    @Override
    public void performTimerUpdateTask() {

        LOGGER.debug(
                "-----------------------------------------------Timer Started----------------------------------------------");

        try {
            // A failure in the base class's update is caught here so the notification and
            // configuration stages still run.
            super.performTimerUpdateTask();
        } catch (Exception e) {
            LOGGER.error("Error occurred while updating environment ", e);
        }

        String singleTenantIdentifier = getSingleTenantIdentifier();

        TimerCacheUpdateService timerCacheUpdateService =
                new DbTimerCacheUpdateServiceImpl(tenantEnvManager, singleTenantIdentifier);

        try {
            LOGGER.debug("Calling Engine to process notifications");
            // One thread is enough because only one tenant's notifications are handled.
            TenantNotifications tenantNotifications =
                    notificationEngine.withThreadCount(1).withProcessors(notificationProcessorsMap)
                            .withNodeStatusDAO(nodeStatusDAO).withNodeNotifierDAO(nodeNotifierDAO)
                            .process(getNotificationsLastUpdatedTimeStamp());
            setNotificationTimeStamp(tenantNotifications.getLastNotificationTimeStamp());
            LOGGER.debug("Engine processing done");
        } catch (Throwable e) {
            LOGGER.error("error occurred while loading apps and assets ", e);
        }

        try {
            // Timestamp reported for this tenant's app configuration; the reload uses it and the
            // saved time is derived from it.
            Timestamp configServerTimestamp = getAppConfigLastUpdatedTimeStamp(singleTenantIdentifier);
            Timestamp configLastReloadedTimestamp =
                    timerCacheUpdateService.loadAllAppConfigFromDatabase(configServerTimestamp);
            // The reload time is adjusted by TimestampUtils against the server timestamp before it
            // is saved.
            Timestamp updatedConfigLastReloadTimestamp =
                    TimestampUtils.incrementByOneSecIfNeeded(configServerTimestamp, configLastReloadedTimestamp);
            saveAppConfigUpdatedTime(singleTenantIdentifier, updatedConfigLastReloadTimestamp);
            // Configurable properties are reloaded after the app configuration, within the same
            // catch, so a failed config reload skips them.
            loadConfigurableProperties(singleTenantIdentifier, timerCacheUpdateService);
        } catch (Throwable e) {
            LOGGER.error("Error occurred in Timer ", e);
        }

        LOGGER.debug(
                "----------------------------------------------Timer Finished---------------------------------------------");
    }
}
