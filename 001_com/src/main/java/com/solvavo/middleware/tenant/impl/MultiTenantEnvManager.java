/*
 * Serves tenant beans from a size-bounded Guava LoadingCache keyed by tenant identifier, building
 * a bean on first request or after eviction. A miss runs loadTenantBean, which merges
 * environment-level properties with the tenant's database details and pairs them with a
 * MultiTenantAppCache for the tenant's schema. Lookups go through the cache, so any call may hit
 * the database.
 */
package com.solvavo.middleware.tenant.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.CacheUpdateHandler;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.service.EnvironmentService;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MultiTenantEnvManager extends AbstractTenantEnvManager {


    private static final Logger LOGGER = Logger.getLogger(MultiTenantEnvManager.class);

    private EnvironmentService multiTenantDBService;
    /**
     * Must stay above tenantEnvLRUCache because field initializers run in textual order; placed
     * below it, the cache would be built while this is still 0.
     */
    private long LRULimit = ConfigUtility.getLongProperty("KONY_SERVER_TENANT_LRU_CACHE_EVICTION_LIMIT",10L);

    public MultiTenantEnvManager(EnvironmentService dBService){
        this.multiTenantDBService = dBService;
    }

    /**
     * As the entry count reaches LRULimit the cache evicts entries, so a later request for an
     * evicted tenant rebuilds its bean from the database.
     */
    private final LoadingCache<String,TenantBean> tenantEnvLRUCache = CacheBuilder.newBuilder()
            .maximumSize(LRULimit)
            .build(new CacheLoader<String, TenantBean>() {
                @Override
                public TenantBean load(String key) throws Exception {
                    // A checked exception from loadTenantBean reaches callers of get wrapped in
                    // ExecutionException; a null result would raise InvalidCacheLoadException
                    // instead.
                    return loadTenantBean(key);
                }
            });


    @Override
    public void initialize() {

    }

    @Override
    public void loadIntoCache(String tenantIdentifier,AppVersion appVersion,CacheUpdateHandler cacheUpdateHandler) throws TenantException, SQLException {
        String envGuid;
        try {
            TenantBean tenantBean = tenantEnvLRUCache.get(tenantIdentifier);
            AppCache appCache = tenantBean.getAppCache();
            // The handler is told to update, with the tenant's environment id, only when the
            // tenant's AppCache already holds this version; otherwise it is told not to.
            if (appCache.getAllKeys().contains(appVersion)) {
                envGuid = tenantBean.getEnvProperty(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name());
                cacheUpdateHandler.updateCache(envGuid);
            }else{
                cacheUpdateHandler.doNotUpdate();
            }
        } catch (ExecutionException e) {
            LOGGER.error("Exception while getting tenant bean with identifier : " + tenantIdentifier,e);
            TenantException.throwTenantException("13011",e);
        }
    }

    @Override
    public Set<String> getActiveTenants() {
        // Live view of the cache keys, so it lists only tenants loaded and not yet evicted, and
        // changes as tenants load or are evicted.
        return tenantEnvLRUCache.asMap().keySet();
    }

    @Override
    public TenantBean getTenantBean(String tenantIdentifier) throws TenantException{
        try {
            return tenantEnvLRUCache.get(tenantIdentifier);
        }catch (ExecutionException e){
            LOGGER.error("Exception while getting the AppCache with tenant key : "+tenantIdentifier,e);
            TenantException.throwTenantException("13011",e);
        }catch (CacheLoader.InvalidCacheLoadException e){
            LOGGER.error("Tenant not found with the tenant key : "+tenantIdentifier,e);
            TenantException.throwTenantException("13011",e);
        }
        // Reached only if throwTenantException returns normally; the compiler cannot tell that the
        // call throws.
        return null;
    }

    @Override
    public TenantBean loadTenantBean(String tenantIdentifier) throws TenantException{
        //get the environment level properties
        Map<String,String> envConfigProps = TenantUtilities.loadTenantEnvLevelProperties();

        //load tenant env details from DB and fill in the envConfigProps
        envConfigProps.putAll(multiTenantDBService.getEnvironmentDetails(tenantIdentifier));

        //get the specific tenant schema name
        String schemaName = envConfigProps.get("schema_name");

        // Database values overwrite environment-level ones with the same key, so a tenant whose
        // merged properties lack a non-blank schema_name is rejected here.
        if (StringUtils.isBlank(schemaName) || envConfigProps.size() <= 0) {
            LOGGER.error("Tenant not found with given tenant identifier : "+ tenantIdentifier);
            throw new TenantException("13011","Tenant not found");
        }

        String envGuid = envConfigProps.get(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name());
        AppCache appCache = new MultiTenantAppCache(schemaName,envGuid,multiTenantDBService);

        //create the tenant bean with the each tenant specific schema
        return new TenantBeanImpl(schemaName, tenantIdentifier , envConfigProps,appCache);
    }
}
