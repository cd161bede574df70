/*
 * Keeps, for one timer task, the timestamps and loaded asset lists that a periodic refresh
 * compares against the database, and runs that refresh in single-tenant mode. A Timer drives
 * run(), which skips a cycle while the previous one is still active and delegates to
 * performTimerUpdateTask(). initialize() must run once before the first cycle: it seeds the
 * notification timestamp and then builds and initializes the notification observers. All cached
 * state sits in two concurrent maps keyed by a tenant or environment key plus a fixed suffix, so
 * one instance can track many tenants. Subclasses override performTimerUpdateTask() and read and
 * write the cache through the protected accessors.
 */
package com.solvavo.middleware.timer;

import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.middleware.dbcommons.dao.EnvironmentDao;
import com.wellato.middleware.dbcommons.dao.NodeNotifierDAO;
import com.wellato.mobilefabric.temenos.Logger;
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

import org.apache.commons.lang.StringUtils;

public abstract class AbstractKonyTimer extends TimerTask implements KonyTimer {
    private static final Logger LOGGER = Logger.getLogger(AbstractKonyTimer.class);

    /**
     * Last-seen timestamps keyed by prefix plus suffix; tenant "t1" stores its services time under
     * "t1services_time_stamp".
     */
    private final Map<String, Timestamp> lastUpdatedDates = new ConcurrentHashMap<>();
    /**
     * Loaded service lists, asset-type maps and jar id lists, keyed like lastUpdatedDates but with
     * "..._store_key" suffixes; values are typed Object and cast back by the getters.
     */
    private final Map<String, Object> lastUpdatedAssets = new ConcurrentHashMap<>();
    /**
     * Observers keyed by TimerActions name, so registering the same action twice replaces the
     * earlier observer.
     */
    private final Map<String, NotificationObserver> notificationProcessorsMap = new HashMap<>();
    private String timerTaskName;

    private final EnvironmentConfigBean environmentConfigBean;
    private final WritableTenantEnvManager<AppCache> tenantEnvManager;
    /**
     * Guard flag that run() sets for the length of one cycle.
     */
    private boolean timerActive;

    public AbstractKonyTimer(EnvironmentConfigBean environmentConfigBean,
            WritableTenantEnvManager<AppCache> tenantEnvManager) {
        this.environmentConfigBean = environmentConfigBean;
        this.tenantEnvManager = tenantEnvManager;
    }

    /**
     * When an active tenant exists, seeds its jar timestamp and jar ids from the given data
     * object; with no active tenant the data object is ignored.
     */
    public AbstractKonyTimer(EnvironmentConfigBean environmentConfigBean,
            WritableTenantEnvManager<AppCache> tenantEnvManager, TimerDataObject timerDataObject) {
        this(environmentConfigBean, tenantEnvManager);
        if (StringUtils.isNotBlank(getSingleTenantIdentifier()))
            saveJarsUpdatedTimeAndJarsInDb(getSingleTenantIdentifier(), timerDataObject);
    }

    /**
     * Asks the database whether the given environment is registered; performTimerUpdateTask()
     * calls it before reloading configuration so it sees the state from before the reload.
     */
    public boolean isEnvironmentRegistered(EnvironmentConfigBean envConfigBean) throws Exception {
        EnvironmentDao environmentDao = com.wellato.middleware.db.dao.DAOFactory.getDAO(EnvironmentDao.class);
        return environmentDao.isEnvironmentRegistered(envConfigBean);
    }

    @Override
    public void run() {
        // Skips this tick if a previous run() on this instance has not reached its finally block.
        if (timerActive) {
            return;
        }
        Date startTime = null;
        try {
            timerActive = true;
            startTime = new Date();
            LOGGER.D().traceLog(Logger.T, "Timer task {} started", new Object[] {timerTaskName});
            performTimerUpdateTask();
        } catch (Exception e) {
            LOGGER.W().warnLog(Logger.T, "Unable to load the configuration from database", e);
        } finally {
            LOGGER.D().traceLog(Logger.T, "Timer task {} completed", new Object[] {timerTaskName});
            timerActive = false;
            Date endTime = new Date();
            // Long runs are logged: with a period of 60000 and a run of 75000, the 75000 is
            // logged; a run of 30000 is not.
            long timerPeriod = (long) TimerProperties.TIMER_PERIOD.getFromConfig();
            if (endTime.getTime() - startTime.getTime() > timerPeriod) {
                LOGGER.D().debugLog(Logger.T, "Timer task {} processing time : {}",
                        new Object[] {timerTaskName, endTime.getTime() - startTime.getTime()});
            }
        }

    }

    /**
     * Seeds the notification timestamp first; a database failure is logged and the timestamp then
     * defaults to -1 on first read. Observers are registered before initObservers() iterates the
     * map, so this order must be kept.
     */
    @Override
    public void initialize() {
        try {
            setNotificationTimeStamp(DAOFactory.getDAO(NodeNotifierDAO.class).getLastNotificationTimeStamp());
        } catch (SQLException e) {
            LOGGER.E().errorLog(Logger.T, "Failed to update last notification timestamp", e);
        }
        addObservers(notificationProcessorsMap);
        initObservers();
    }

    @Override
    public void addObservers(Map<String, NotificationObserver> observers) {
        addNotificationObserver(TimerActions.SSL_CERTS_CREATE.name(),
                new AddSSLCertsNotificationProcessor(tenantEnvManager));
        addNotificationObserver(TimerActions.SSL_CERTS_DELETE.name(), new DeleteSSLCertsNotificationProcessor());
        addNotificationObserver(TimerActions.ASSET_UPDATE.name(), new AssetUpdateObserver(tenantEnvManager));
        addNotificationObserver(TimerActions.ASSET_DELETE.name(), new AssetDeleteObserver(tenantEnvManager));
    }

    /**
     * Each observer is initialized independently; one that throws is logged and skipped, and it
     * stays in the map.
     */
    private void initObservers() {
        notificationProcessorsMap.values().forEach(observer -> {
            try {
                LOGGER.D().debugLog(Logger.T, "Initializing notification observer {}", new Object[] { observer });
                observer.initialize();
            } catch (Exception e) {
                LOGGER.E().errorLog(Logger.T, "Exception occured while initializing notification observer {}",
                        new Object[] { observer });
                LOGGER.E().errorLog(Logger.T, "{}", e);
            }
        });
    }

    @Override
    public void performTimerUpdateTask() throws Exception {
        // Does nothing in multi-tenant mode, where the subclass supplies its own cycle.
        if (!TenantUtilities.isMultiTenant()) {

            // prior to fetching the new environment properties, check if the environment
            // properties are already registered or not
            boolean isEnvironmentEntryFound = isEnvironmentRegistered(environmentConfigBean);

            // read the latest configuration from the environment and configuration tables
            TenantUtilities.reloadConfiguration();

            // only if the environment related details were added or removed, reload the environment
            // and assign the latest middleware configuration to ConfigurationProperties
            if (TenantUtilities.isEnvReloadRequired(isEnvironmentEntryFound)) {
                EnvironmentFactory.reloadEnvironment(environmentConfigBean);
                // Reloads the tenant bean before its ConfigurationProperties are read, so the
                // resource lookup receives the reloaded properties.
                tenantEnvManager.loadTenantBean(getSingleTenantIdentifier());
                MiddlewareClassloaderManager classLoaderManager = MiddlewareClassloaderFactory.getClassLoaderManager();
                classLoaderManager.getMiddlewareResourceLookup().addResource(ConfigurationProperties.class,
                        tenantEnvManager.getReadableTenantEnvManager().getTenantBean(getSingleTenantIdentifier())
                                .getConfigurationProperties());
            }

            // reload cloud specific properties
            reloadNumberOfNodesForOnlyCloud();

        }
    }

    /**
     * Returns the first active tenant, or null when there is none; with several tenants the result
     * follows the set's iteration order.
     */
    protected String getSingleTenantIdentifier() {
        Set<String> tenantIdentifierKeys = tenantEnvManager.getReadableTenantEnvManager().getActiveTenants();
        return tenantIdentifierKeys.isEmpty() ? null : tenantIdentifierKeys.iterator().next();
    }

    private void reloadNumberOfNodesForOnlyCloud() {
        Environment environment = EnvironmentFactory.getEnvironment();
        if (environment instanceof AmazonMobileFabricEnvironment) {
            ((AmazonMobileFabricEnvironment) environment).reloadNumberOfNodes();
        }
    }

    protected void putTimeStamp(String timeKey, Timestamp updatedTimestamp) {
        // A null timestamp is ignored, so the previous value stays in place.
        if (updatedTimestamp != null) {
            lastUpdatedDates.put(timeKey, updatedTimestamp);
        }
    }

    protected Timestamp getLastUpdatedTimeStamp(String timeKey) {
        Timestamp updatedTime = lastUpdatedDates.get(timeKey);
        // The first read of a key stores and returns Timestamp(-1), one millisecond before the
        // epoch, so every later real timestamp compares as newer. Later reads return that same
        // stored instance.
        if (updatedTime == null) {
            updatedTime = new Timestamp(-1);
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
        putTimeStamp(tenantEnvKey + "services_time_stamp", date);
    }

    /**
     * Uses a fixed key with no tenant prefix, so one notification timestamp is shared by every
     * tenant on this instance.
     */
    protected void setNotificationTimeStamp(Timestamp timestamp) {
        if (timestamp != null) {
            LOGGER.D().debugLog(Logger.T, "Updating the last notification timestamp in timer cache to {}",
                    new Object[] { timestamp });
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

    /**
     * Returns null until saveServiceUpdatedTimeAndServicesInDb has stored a list for this key.
     */
    protected List<AppVersion> getLoadedServiceIds(String tenantEnvKey) {
        return (List) lastUpdatedAssets.get(tenantEnvKey + "service_id_store_key");
    }

    /**
     * Updates only the in-memory caches: the services timestamp, the service list and the
     * asset-type map for this key. A null data object or date leaves everything unchanged.
     */
    protected void saveServiceUpdatedTimeAndServicesInDb(String tenantEnvKey, TimerDataObject timerDataObject) {
        if (timerDataObject == null || timerDataObject.getDate() == null) {
            return;
        }
        setServicesTimeStamp(tenantEnvKey, timerDataObject.getDate());
        // The old entries are removed before the new ones are put, so a reader never pairs the new
        // service list with the old asset map under the same key.
        lastUpdatedAssets.remove(tenantEnvKey + "service_id_store_key");
        lastUpdatedAssets.remove(tenantEnvKey + "asset_id_store_key");
        lastUpdatedAssets.put(tenantEnvKey + "service_id_store_key", timerDataObject.getServicesList());
        Map<AppVersion, List<AssetType>> assetTypeListMap = timerDataObject.getAssetTypeMap();
        lastUpdatedAssets.put(tenantEnvKey + "asset_id_store_key", assetTypeListMap);
    }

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
     * Packs the cached services, asset types and services timestamp for one key into a
     * TimerDataObject with a null first argument. On a first run the list and map are null and the
     * timestamp is -1, stored by getServicesLastUpdatedTimeStamp.
     */
    protected TimerDataObject getLoadedServiceIdsAndAssetTypes(String tenantEnvKey) {
        List<AppVersion> loadedServiceIds = getLoadedServiceIds(tenantEnvKey);
        Map<AppVersion, List<AssetType>> assetTypeMap = getLoadedAssetIds(tenantEnvKey);
        Timestamp servicesLastUpdatedTimeStamp = getServicesLastUpdatedTimeStamp(tenantEnvKey);
        return new TimerDataObject(null, loadedServiceIds, servicesLastUpdatedTimeStamp, assetTypeMap);
    }

    protected void setConfigServicesTimeStamp(String tenantEnvKey, Timestamp lastUpdatedTimestamp) {
        putTimeStamp(tenantEnvKey + "config_services_time_key", lastUpdatedTimestamp);
    }

    protected Timestamp getConfigServicesLastUpdatedTimeStamp(String tenantEnvKey) {
        return getLastUpdatedTimeStamp(tenantEnvKey + "config_services_time_key");
    }

    /**
     * Uses the stored config-services timestamp as the reload baseline. The service returns its
     * own reload timestamp, and TimestampUtils.incrementByOneSecIfNeeded combines the two into the
     * value stored for the next cycle.
     */
    protected void loadConfigurableProperties(String tenantIdentifier, TimerCacheUpdateService timerCacheUpdateService)
            throws TenantException, SQLException {
        LOGGER.D().debugLog(Logger.T, "Loading configurable properties for tenant {}",
                new Object[] { tenantIdentifier });
        Timestamp configServicesServerTimeStamp = getConfigServicesLastUpdatedTimeStamp(tenantIdentifier);
        Timestamp configServicesLastReloadedTimestamp = timerCacheUpdateService
                .reloadUpdatedConfigServiceParams(configServicesServerTimeStamp);
        Timestamp updatedConfigServicesLastReloadTimestamp = TimestampUtils
                .incrementByOneSecIfNeeded(configServicesServerTimeStamp, configServicesLastReloadedTimestamp);
        setConfigServicesTimeStamp(tenantIdentifier, updatedConfigServicesLastReloadTimestamp);
    }

    /**
     * Returns the live observer map rather than a copy; additions made through
     * addNotificationObserver show up in it.
     */
    Map<String, NotificationObserver> getNotificationProcessorsMap() {
        return notificationProcessorsMap;
    }

    void addNotificationObserver(String name, NotificationObserver notificationObserver) {
        this.notificationProcessorsMap.put(name, notificationObserver);
    }

    WritableTenantEnvManager<AppCache> getTenantEnvManager() {
        return tenantEnvManager;
    }

    void addLastUpdatedAssets(String name, Object asset) {
        lastUpdatedAssets.put(name, asset);
    }

	/**
	 * Stores the jars timestamp and jar ids only when the data object, its date and its jar list
	 * are all non-null.
	 */
	protected void saveJarsUpdatedTimeAndJarsInDb(String tenantIdentifier, TimerDataObject timerDataObject) {
		if (timerDataObject != null && timerDataObject.getDate() != null && timerDataObject.getJarIdsList() != null) {
			setJarsTimeStamp(tenantIdentifier, timerDataObject.getDate());
			lastUpdatedAssets.put(tenantIdentifier + "jar_id_store_key", timerDataObject.getJarIdsList());
		}
	}

	@SuppressWarnings("unchecked")
	protected List<String> getLoadedJarIds(String schemaName) {
		return (List<String>) lastUpdatedAssets.get(schemaName + "jar_id_store_key");
	}

	public void postEnvironmentDelete() {
		LOGGER.D().traceLog(Logger.T, "Environment deleted");
	}
}
