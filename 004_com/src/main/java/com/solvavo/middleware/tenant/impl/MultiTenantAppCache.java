/*
 * Caches application metadata for one tenant, identified by a schema name and an environment GUID,
 * in a size-bounded Guava loading cache. On a miss, the environment service loads the metadata
 * from the database. When an entry is evicted or removed for any reason other than replacement,
 * the scripts under that version's namespace are also dropped from the sandboxed JavaScript engine
 * wrapper. The sandbox limits, allowed classes and thread pool are static, so every instance
 * shares them.
 */
package com.solvavo.middleware.tenant.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.wellato.mapper.javascript.JavaScriptEngineWrapperFactory;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.middleware.dbcommons.dao.ApplicationInfoDAO;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.util.NamedThreadFactory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.TenantProperties;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.ApplicationInfo;
import com.solvavo.middleware.registry.impl.AbstractAppCache;
import com.solvavo.middleware.registry.impl.ApplicationHelper;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.service.EnvironmentService;
import com.solvavo.middleware.service.EnvironmentServiceImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class MultiTenantAppCache extends AbstractAppCache {

    private static final Logger LOGGER = Logger.getLogger(MultiTenantAppCache.class);

    private String schemaName;
    private String envGuid;
    private EnvironmentService environmentService;
    /**
     * Read when the instance is created and used as the cache's maximum size; it must be declared
     * above the cache field so that it is set before the cache is built.
     */
    private int lruLimit = (int)TenantProperties.APP_LRU_CACHE_EVICTION_LIMIT.getFromConfig();

    private static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(
            (int)TenantProperties.NS_JS_MONITOR_THREAD_POOL_SIZE.getFromConfig(),
            new NamedThreadFactory("KONY-SERVER-MULTI-TENANT-THREAD-POOL-", true));
    private static final int MAX_CPU_TIME = (int)TenantProperties.NS_JS_MONITOR_CPU_LIMIT.getFromConfig();
    private static final int MAX_MEMORY = (int)TenantProperties.NS_JS_MONITOR_MEMORY_LIMIT.getFromConfig();
    /**
     * Filled once by the static block below; the names that fail to load are left out.
     */
    private static final List<Class<?>> ALLOWED_CLASSES = new ArrayList<>();
    static {
        try {
            String allowedClassesProperty = (String) TenantProperties.NS_JS_ALLOWED_CLASSES.getFromConfig();
            if (StringUtils.isNotBlank(allowedClassesProperty)) {
                // Each comma-separated entry is passed to Class.forName as it stands; a name that
                // cannot be loaded is logged and skipped, and the rest are still added.
                String[] allowedClassNames = allowedClassesProperty.split(",");
                for (String name : allowedClassNames) {
                    try {
                        ALLOWED_CLASSES.add(Class.forName(name));
                    } catch (ClassNotFoundException e) {
                        LOGGER.E().errorLog(Logger.T, "Failed to load class allowed classes list for JS Sandbox", e);
                    }
                } // for
            } // if
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Failed to initialize nashron sandbox restricted class loading", e);
        }
    }
    public MultiTenantAppCache(String schemaName, String envGuid) {
        // Uses a new EnvironmentServiceImpl; the three-argument constructor lets callers supply
        // their own service instead.
        this(schemaName, envGuid, new EnvironmentServiceImpl());
    }

    public MultiTenantAppCache(String schemaName, String envGuid, EnvironmentService environmentService) {
        // The super constructor runs before the field initializers, so the engine wrapper exists
        // by the time the removal listener and cache below are built.
        super(JavaScriptEngineWrapperFactory.getNSJavaScriptEngineWrapper(MAX_CPU_TIME, MAX_MEMORY, ALLOWED_CLASSES,
                EXECUTOR_SERVICE));
        this.schemaName = schemaName;
        this.envGuid = envGuid;
        this.environmentService = environmentService;
    }

    /**
     * Declared before the cache field because instance initializers run in textual order, and the
     * cache builder needs this listener.
     */
    private final RemovalListener<AppVersion, ApplicationMetadata> removeScriptsFromJSWrapper = notification -> {
        // A put over an existing key reports REPLACED; that case is skipped so the namespace's
        // scripts stay loaded for the new metadata.
        if (!RemovalCause.REPLACED.equals(notification.getCause())) {
            LOGGER.D().debugLog(Logger.T, "Application {} got evicted because of {}",
                    notification.getKey().toString(),
                    notification.getCause().toString());
            getJavaScriptEngineWrapper()
                    .removeScriptsByNamespace(notification.getKey().toString());
        }
    };

    private final LoadingCache<AppVersion, ApplicationMetadata> konyLRUAppCache = CacheBuilder.newBuilder()
            .maximumSize(lruLimit)
            .removalListener(removeScriptsFromJSWrapper)
            .build(new CacheLoader<AppVersion, ApplicationMetadata>() {
                @Override
                public ApplicationMetadata load(AppVersion appVersion) throws Exception {
                    // The loader runs lazily on a miss, after the constructor has assigned
                    // schemaName, envGuid and environmentService, even though the cache itself is
                    // built earlier.
                    return environmentService.fetchAppMetadataFromDatabase(appVersion, schemaName, envGuid,
                            MultiTenantAppCache.this);
                }
            });

    @Override
    public ApplicationMetadata getAppMetadata(AppVersion appVersion) {
        try {
            return konyLRUAppCache.get(appVersion);
        } catch (ExecutionException e) {
            LOGGER.E().errorLog(Logger.T, "Exception while getting the app cahe with app version : {}", appVersion);
            LOGGER.E().errorLog(Logger.T, "{}", e);
        } catch (CacheLoader.InvalidCacheLoadException ice) {
            LOGGER.E().errorLog(Logger.T, "No app metadata found for the app version : {}", appVersion);
            LOGGER.E().errorLog(Logger.T, "{}", ice);
        }
        // Reached when loading fails or finds nothing, so callers must handle null.
        return null;
    }

    @Override
    public Set<AppVersion> getAllKeys() {
        // Returns Guava's live key view, which changes as entries load or are evicted.
        return konyLRUAppCache.asMap().keySet();
    }

    @Override
    public void remove(AppVersion appVersion) {
        LOGGER.D().debugLog(Logger.T, "Removing appVersion {} from appCache", appVersion);
        super.remove(appVersion);
        // Invalidation has an EXPLICIT cause, so the listener also drops this version's scripts
        // from the engine wrapper.
        konyLRUAppCache.invalidate(appVersion);
    }
    
    @Override
    public void addAppMetadata(AppVersion appVer, ApplicationMetadata appMetadata) {
        super.addAppMetadata(appVer, appMetadata);
        // If the key is already cached, this counts as a replacement, and the listener keeps the
        // namespace's scripts.
        konyLRUAppCache.put(appVer, appMetadata);
    }

    @Override
    protected String getHighestVersion(final String appId) {
        try {
            final List<ApplicationInfo> appsList = DAOFactory.getDAO(ApplicationInfoDAO .class).getAppInfoList(appId,
                    schemaName, envGuid);
            for (ApplicationInfo appInfo : appsList) {
                try {
                    // A failed build is only logged; the version is still recorded below, so the
                    // loop carries on with the next application.
                    ApplicationHelper.buildAppMetadataFromAppInfo(appInfo, appInfo.getAppVersion(), this, appId);
                } catch (AppRegistryException e) {
                    LOGGER.E().errorLog(Logger .T, "Appmetadata build failed for appId {}", appInfo.getApplicationId());
                    LOGGER.E().errorLog(Logger .T, "{}", e);
                }
                this.getServiceVersionCache().putVersion(appInfo.getAppVersion());
            } // for
            // Rebuilds the frontend resource identifiers once, after every version from the list
            // has been recorded.
            this.getFrontendResourceIdentifier().getResourceIdentifierBuilder().build();
            return this.getServiceVersionCache().getHighestVersion(appId);
        } catch (SQLException e) {
            // On a database error the highest version is unknown, and the method returns null.
            LOGGER.E().errorLog(Logger.T, "Exception occured while getting highest version of service {} from database",
                    appId);
        }
        return null;
    }
    
    @Override
    public String getSchemaName() {
        return schemaName;
    }
}
