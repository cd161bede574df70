package com.solvavo.middleware.services;

import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.ServiceConnectorUtil;

/**
 * AbstractServiceTestDelegate Implementation with test registry
 */
public abstract class AbstractServiceTestDelegate extends ServiceDelegate {

    @Override
    public Service lookupService(String appId, String serviceId, String version)
            throws ProcessorException {
        // The application and its metadata are fetched separately for the same app and version,
        // then passed together to the shared service resolver.
        Application requestedApp = getApplication(appId, version);
        ApplicationMetadata appMetadata = getApplicationMetadata(appId, version);
        // The null second argument matches the registry-backed lookup in ServiceDelegate, so both
        // resolve services the same way.
        return ServiceConnectorUtil.getService(serviceId, null, requestedApp, appMetadata);
    }

    /**
     * Retrieves application meta data for the provided application and
     * version
     *
     * @param appId SDK application ID
     * @param appVersion  SDK application version
     * @return Application meta data for the provided application and
     * version
     */
    protected abstract ApplicationMetadata getApplicationMetadata(String appId, String appVersion);

    /**
     *
     * Returns application object based on the appId and appVersion
     *
     * @param appId the application ID
     * @param appVersion appVersion
     * @return Application
     *
     */
    protected abstract Application getApplication(String appId, String appVersion);

}
