/*
 * Runs as a periodic timer task that refreshes middleware state from the database and keeps
 * per-tenant bookkeeping between runs. run() skips a tick while the previous one is still marked
 * active, delegates to performTimerUpdateTask() and logs runs that take longer than the configured
 * period. initialize() loads the last notification timestamp, registers the notification observers
 * into the shared map and initializes each one. Timestamps and loaded service/asset snapshots live
 * in two concurrent maps keyed by a tenant key with a fixed suffix appended. The base update path
 * only acts in single-tenant mode, reloading the environment and tenant bean when configuration
 * says so.
 */
package com.solvavo.middleware.timer;

import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.middleware.dbcommons.dao.EnvironmentDao;
import com.wellato.middleware.dbcommons.dao.NodeNotifierDAO;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.asset.AssetType;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderManager;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.common.TimerProperties;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.service.TimerCacheUpdateService;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.timer.observers.AddSSLCertsNotificationProcessor;
import com.solvavo.middleware.timer.observers.AssetDeleteObserver;
import com.solvavo.middleware.timer.observers.AssetUpdateObserver;
import com.solvavo.middleware.timer.observers.DeleteSSLCertsNotificationProcessor;
import com.solvavo.middleware.timer.observers.NotificationObserver;
import com.solvavo.middleware.utilities.TenantUtilities;
import com.solvavo.middleware.utilities.TimestampUtils;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractKonyTimer extends TimerTask implements KonyTimer {

    private static final Logger LOGGER = LogManager.getLogger(AbstractKonyTimer.class);

    /**
     * Keys are the tenant key with a suffix and no separator, e.g. "t1" becomes
     * "t1services_time_stamp"; the notification timestamp uses a bare key shared by all tenants.
     */
    private final Map<String, Timestamp> lastUpdatedDates = new ConcurrentHashMap<>();
    /**
     * Holds the loaded service list and asset-type map per tenant as untyped values, so readers
     * cast back to the expected type.
     */
    private final Map<String, Object> lastUpdatedAssets = new ConcurrentHashMap<>();
    /**
     * The observer map is filled by addObservers during initialize() and handed out by reference
     * through getNotificationProcessorsMap().
     */
    private final Map<String, NotificationObserver> notificationProcessorsMap = new HashMap<>();

    private String timerTaskName;

    private final EnvironmentConfigBean environmentConfigBean;
    private final WritableTenantEnvManager<AppCache> tenantEnvManager;

    /**
     * Set for the duration of a run; a tick that starts while it is true does nothing.
     */
    private boolean timerActive;

    public AbstractKonyTimer(EnvironmentConfigBean environmentConfigBean,
                             WritableTenantEnvManager<AppCache> tenantEnvManager) {
        this.environmentConfigBean = environmentConfigBean;
        this.tenantEnvManager = tenantEnvManager;
    }

    public boolean isEnvironmentRegistered(EnvironmentConfigBean envConfigBean) throws Exception {
        return DAOFactory.getDAO(EnvironmentDao.class).isEnvironmentRegistered(envConfigBean);
    }

    @Override
    public void run() {

        if (!timerActive) {
            Date startTime = null;
            try {
                timerActive = true;
                startTime = new Date();

                LOGGER.trace("Timer task {} started", timerTaskName);
                // Exceptions are caught below so none escapes run(); with java.util.Timer, an
                // uncaught exception would terminate the timer thread and stop all later runs.
                performTimerUpdateTask();

            } catch (Exception e) {
                LOGGER.warn("Unable to load the configuration from database", e);
            } finally {

                LOGGER.trace("Timer task {} completed", timerTaskName);
                timerActive = false;

                Date endTime = new Date();
                // TIMER_PERIOD is compared directly with the elapsed milliseconds, so a run is
                // logged only when it lasted longer than one period.
                long timerPeriod = (Long) TimerProperties.TIMER_PERIOD.getFromConfig();
                if ((endTime.getTime() - startTime.getTime()) > timerPeriod) {
                    LOGGER.debug("Timer task {} processing time : {}",
                            timerTaskName,
                            (endTime.getTime() - startTime.getTime()));
                }
            }
        }
    }

    @Override
    public void initialize() {
        // fetch last notification timestamp
        try {
            // A SQLException is only logged, so observers are still registered; a null timestamp
            // is ignored by setNotificationTimeStamp, leaving the -1 default.
            setNotificationTimeStamp(DAOFactory.getDAO(NodeNotifierDAO.class).getLastNotificationTimeStamp());
        } catch (SQLException e) {
            LOGGER.error("Failed to update last notification timestamp", e);
        }

        // Add all the required notification observers
        addObservers(notificationProcessorsMap);

        initObservers();
    }

    @Override
    public void addObservers(Map<String, NotificationObserver> observers) {
        // Registers into this instance's map through addNotificationObserver, whatever map is
        // passed in; each action name keys one observer, and a subclass adding the same name
        // replaces the earlier entry.
        addNotificationObserver(TimerActions.SSL_CERTS_CREATE.name(),
                new AddSSLCertsNotificationProcessor(tenantEnvManager));
        addNotificationObserver(TimerActions.SSL_CERTS_DELETE.name(), new DeleteSSLCertsNotificationProcessor());
        addNotificationObserver(TimerActions.ASSET_UPDATE.name(),
                new AssetUpdateObserver(tenantEnvManager));
        addNotificationObserver(TimerActions.ASSET_DELETE.name(),
                new AssetDeleteObserver(tenantEnvManager));
    }

    private void initObservers() {
        // Each observer is initialized on its own, so one that throws is logged and the rest still
        // initialize; HashMap iteration order is unspecified.
        notificationProcessorsMap.values().forEach(observer -> {
            try {
                LOGGER.debug("Initializing notification observer {}", observer);
                observer.initialize();
            } catch (Exception e) {
                LOGGER.error("Exception occured while initializing notification observer {}", observer, e);
            }
        });
    }

    @Override
    public void performTimerUpdateTask() throws Exception {
        // In multi-tenant mode this base implementation does nothing; the multi-tenant subclass
        // overrides it.
        if (!TenantUtilities.isMultiTenant()) {
            // The registration check is taken before reloadConfiguration() and its result is what
            // decides whether a reload is needed.
            boolean isEnvironmentEntryFound = this.isEnvironmentRegistered(environmentConfigBean);

            TenantUtilities.reloadConfiguration();
            if (TenantUtilities.isEnvReloadRequired(isEnvironmentEntryFound)) {
                // The environment is reloaded first, then the tenant bean, and only then are that
                // bean's ConfigurationProperties published to the classloader resource lookup, so
                // the lookup sees the freshly loaded properties.
                EnvironmentFactory.reloadEnvironment(environmentConfigBean);

                tenantEnvManager.loadTenantBean(getSingleTenantIdentifier());

                MiddlewareClassloaderManager classLoaderManager = MiddlewareClassloaderFactory.getClassLoaderManager();

                classLoaderManager.getMiddlewareResourceLookup()
                        .addResource(ConfigurationProperties.class, tenantEnvManager.getReadableTenantEnvManager()
                                .getTenantBean(getSingleTenantIdentifier()).getConfigurationProperties());
            }

            // Runs on every single-tenant pass, whether or not the environment was reloaded.
            reloadNumberOfNodesForOnlyCloud();
        }
    }

    protected String getSingleTenantIdentifier() {
        Set<String> tenantIdentifierKeys = tenantEnvManager.getReadableTenantEnvManager().getActiveTenants();
        // Returns null when no tenant is active; with several, the set's iteration order decides
        // which one is returned.
        return tenantIdentifierKeys.isEmpty() ? null : tenantIdentifierKeys.iterator().next();
    }

    private void reloadNumberOfNodesForOnlyCloud() {
        Environment environment = EnvironmentFactory.getEnvironment();

        // The number of nodes is reloaded only for the cloud environment
        if (environment instanceof AmazonMobileFabricEnvironment) {
            ((AmazonMobileFabricEnvironment) environment).reloadNumberOfNodes();
        }
    }

    //Timer Util methods
    protected void putTimeStamp(String timeKey, Timestamp updatedTimestamp) {
        // A null timestamp leaves any existing value in place, so e.g. setServicesTimeStamp(key,
        // null) keeps the previous services time.
        if (updatedTimestamp != null) {
            lastUpdatedDates.put(timeKey, updatedTimestamp);
        }
    }

    protected Timestamp getLastUpdatedTimeStamp(String timeKey) {
        Timestamp updatedTime = lastUpdatedDates.get(timeKey);
        // A missing key yields Timestamp(-1), one millisecond before the epoch, and stores it so
        // later calls return that same value until a real timestamp replaces it.
        if (updatedTime == null) {
            updatedTime = new Timestamp(-1L);
            putTimeStamp(timeKey, updatedTime);
        }
        return updatedTime;
    }

    public String getTimerTaskName() {
        return timerTaskName;
    }

    public void setTimerTaskName(String timerTaskName) {
        this.timerTaskName = timerTaskName;
    }

    protected void setServicesTimeStamp(String tenantEnvKey, Timestamp date) {
        //this timestamp is for identifying the
        // timestamp at which the service data was read from db
        putTimeStamp(tenantEnvKey + "services_time_stamp", date);
    }

    protected void setNotificationTimeStamp(Timestamp timestamp) {
        if (timestamp != null) {
            LOGGER.debug("Updating the last notification timestamp in timer cache to {}", timestamp);
            putTimeStamp("notification_time_stamp", timestamp);
        }
    }

    protected Timestamp getServicesLastUpdatedTimeStamp(String tenantEnvKey) {
        return getLastUpdatedTimeStamp(tenantEnvKey + "services_time_stamp");
    }

    protected void setJarsTimeStamp(String tenantEnvKey, Timestamp date) {
        putTimeStamp(tenantEnvKey + "jars_time_stamp", date);
    }

    protected Timestamp getJarsLastUpdatedTimeStamp(String tenantEnvKey) {
        return getLastUpdatedTimeStamp(tenantEnvKey + "jars_time_stamp");
    }

    protected Timestamp getNotificationsLastUpdatedTimeStamp() {
        return getLastUpdatedTimeStamp("notification_time_stamp");
    }

    @SuppressWarnings("unchecked")
    protected List<AppVersion> getLoadedServiceIds(String tenantEnvKey) {

        // Unchecked cast of whatever was stored under the key; returns null before the first save
        // for that tenant.
        return (List<AppVersion>) lastUpdatedAssets.get(tenantEnvKey + "service_id_store_key");
    }

    protected void saveServiceUpdatedTimeAndServicesInDb(String tenantEnvKey, TimerDataObject timerDataObject) {
        // Nothing is stored unless both the object and its date are non-null, so the timestamp,
        // service list and asset map are always replaced together.
        if (timerDataObject != null) {
            if (timerDataObject.getDate() != null) {
                setServicesTimeStamp(tenantEnvKey, timerDataObject.getDate());

                lastUpdatedAssets.remove(tenantEnvKey + "service_id_store_key");
                lastUpdatedAssets.remove(tenantEnvKey + "asset_id_store_key");

                // ConcurrentHashMap rejects null values, so the service list and asset-type map
                // must be non-null here.
                lastUpdatedAssets.put(tenantEnvKey + "service_id_store_key",
                        timerDataObject.getServicesList());

                Map<AppVersion, List<AssetType>> assetTypeListMap = timerDataObject.getAssetTypeMap();

                lastUpdatedAssets.put(tenantEnvKey + "asset_id_store_key", assetTypeListMap);
            }
        }
    }


    @SuppressWarnings("unchecked")
    protected Map<AppVersion, List<AssetType>> getLoadedAssetIds(String tenantEnvKey) {
        return (Map<AppVersion, List<AssetType>>) lastUpdatedAssets.get(tenantEnvKey + "asset_id_store_key");
    }

    protected void saveAppConfigUpdatedTime(String tenantEnvKey, Timestamp timestamp) {
        putTimeStamp(tenantEnvKey + "app_config_time_stamp", timestamp);
    }

    protected Timestamp getAppConfigLastUpdatedTimeStamp(String tenantEnvKey) {
        return getLastUpdatedTimeStamp(tenantEnvKey + "app_config_time_stamp");
    }

    /**
     * Bundles the current snapshot for a tenant; on the first pass the list and map are null and
     * the timestamp is -1.
     */
    protected TimerDataObject getLoadedServiceIdsAndAssetTypes(String tenantEnvKey) {
        final List<AppVersion> loadedServiceIds = getLoadedServiceIds(tenantEnvKey);

        final Map<AppVersion, List<AssetType>> assetTypeMap = getLoadedAssetIds(tenantEnvKey);

        final Timestamp servicesLastUpdatedTimeStamp = getServicesLastUpdatedTimeStamp(tenantEnvKey);

        return new TimerDataObject(null, loadedServiceIds, servicesLastUpdatedTimeStamp, assetTypeMap);
    }

    protected void setConfigServicesTimeStamp(String tenantEnvKey, Timestamp lastUpdatedTimestamp) {
        putTimeStamp(tenantEnvKey + "config_services_time_key", lastUpdatedTimestamp);
    }

    protected Timestamp getConfigServicesLastUpdatedTimeStamp(String tenantEnvKey) {
        return getLastUpdatedTimeStamp(tenantEnvKey + "config_services_time_key");
    }

    protected void loadConfigurableProperties(String tenantIdentifier, TimerCacheUpdateService timerCacheUpdateService)
            throws TenantException, SQLException {
        LOGGER.debug("Loading configurable properties for tenant {}", tenantIdentifier);

        //Update the Configurable Properties
        final Timestamp configServicesServerTimeStamp = getConfigServicesLastUpdatedTimeStamp(tenantIdentifier);
        // If the reload throws, the exception propagates and the stored timestamp is not advanced,
        // so the next call retries from the same point.
        final Timestamp configServicesLastReloadedTimestamp = timerCacheUpdateService
                .reloadUpdatedConfigServiceParams(configServicesServerTimeStamp);

        final Timestamp updatedConfigServicesLastReloadTimestamp = TimestampUtils
                .incrementByOneSecIfNeeded(configServicesServerTimeStamp, configServicesLastReloadedTimestamp);

        setConfigServicesTimeStamp(tenantIdentifier, updatedConfigServicesLastReloadTimestamp);
    }

    /**
     * Returns the live map, so holders of it see observers added later.
     */
    Map<String, NotificationObserver> getNotificationProcessorsMap() {
        return notificationProcessorsMap;
    }

    void addNotificationObserver(String name, NotificationObserver notificationObserver) {
        notificationProcessorsMap.put(name, notificationObserver);
    }

    WritableTenantEnvManager<AppCache> getTenantEnvManager() {
        return tenantEnvManager;
    }

    /**
     * Writes an arbitrary key into the same store used for the per-tenant service and asset
     * snapshots.
     */
    void addLastUpdatedAssets(String name, Object asset) {
        lastUpdatedAssets.put(name, asset);
    }
}
