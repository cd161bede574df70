/*
 * Read side of the application registry. It covers application lookup by id, by version or from a
 * stream, service lookup within an app version, listings of ids and versions, and loading every
 * application into the cache. Callers get the implementation through InstanceManager, as
 * ObjectServiceAuthFilter does for getApplication.
 */
package com.solvavo.middleware.registry;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.impl.KonyApplicationRegistry;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public interface IKonyAppRegistryRead {

    @Deprecated
    Application getApplication(final String appId) throws AppRegistryException;

    @Deprecated
    public Application buildApplication(final String konyAppId) throws AppRegistryException;
    
    public Application getApplication(final InputStream is) throws AppRegistryException;

    public Hashtable getAllApplications() throws AppRegistryException;

    public List<String> getAppIdList() throws AppRegistryException;

    public Service getService(AppVersion appVersion, String serviceId) throws AppRegistryException;

    /**
     * This method would fetch a Map of AppVersion and the corresponding applications from the Registry.
     * 
     * @return Map of application versions and the corresponding applications fetched from registry.
     * @throws Exception
     */
    public Map<AppVersion, Application> getApplicationsFromRegistry() throws Exception;

    public void loadAllApplicationsToCache() throws AppRegistryException;

    public Application getApplication(final AppVersion appVersion) throws AppRegistryException;

    public Application buildApplication(final AppVersion appVersion) throws AppRegistryException;

    public List<AppVersion> getAppVersions(final String appId) throws AppRegistryException;

    public static class InstanceManager {
        /**
         * Both this and the write-side InstanceManager delegate to
         * KonyApplicationRegistry.getInstance().
         */
        public static IKonyAppRegistryRead getInstance() {
            return KonyApplicationRegistry.getInstance();
        }
    }

}
