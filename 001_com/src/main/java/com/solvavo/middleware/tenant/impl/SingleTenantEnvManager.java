/*
 * Holds one tenant bean for the whole server, built from environment details fetched without a
 * tenant key, and answers every lookup with it whatever identifier is passed. initialize must run
 * first: until loadTenantBean sets tenantBean, getTenantBean returns null and loadIntoCache and
 * getActiveTenants dereference null.
 */
package com.solvavo.middleware.tenant.impl;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.controller.CacheUpdateHandler;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.service.EnvironmentService;
import com.solvavo.middleware.tenant.TenantBean;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SingleTenantEnvManager extends AbstractTenantEnvManager {

    private TenantBean tenantBean;
    private EnvironmentService multiTenantDBService;

    public SingleTenantEnvManager(EnvironmentService dbService){
        multiTenantDBService = dbService;
    }

    @Override
    public void loadIntoCache(String tenantIdentifier,AppVersion appVersion,CacheUpdateHandler tenantHandler) throws SQLException, TenantException {
        String envGuid = tenantBean.getEnvProperty(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name());
        // Unlike the multi-tenant path there is no version check: the handler is always told to
        // update with the single environment id.
        tenantHandler.updateCache(envGuid);
    }

    @Override
    public Set<String> getActiveTenants(){
        String envGuid = tenantBean.getEnvProperty(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name());
        Set<String> tenantKeys = new HashSet<>();
        // A blank environment id gives an empty set; otherwise the set holds just that id.
        if(StringUtils.isNotBlank(envGuid)){
            tenantKeys.add(envGuid);
        }
        return tenantKeys;
    }

    @Override
    public TenantBean getTenantBean(String tenantId){
        return tenantBean;
    }

    @Override
    public TenantBean loadTenantBean(String tenantIdentifier){
        //get the environment level properties
        Map<String,String> envConfigProps = multiTenantDBService.getEnvironmentDetails();
        KonyAppCache konyAppCache = new KonyAppCache();
        // Replaces the process-wide KonyAppCache instance, so calling this again discards the
        // previous cache along with the old bean.
        KonyAppCache.setInstance(konyAppCache);
        tenantBean =  new TenantBeanImpl(envConfigProps,konyAppCache);
        return tenantBean;
    }

    @Override
    public void initialize() {
        loadTenantBean(null);
    }
}
