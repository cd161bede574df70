/*
 * Answers operation lookups for frontend URLs by delegating to a ServiceIdentifier, and turns its
 * configured services into a ResourceTracer. Callers do not change an instance in place: the
 * paired ResourceIdentifierBuilder queues changes, applies them through the package-private
 * addMapping and removeMapping on a clone, and hands back that clone, so changes land on the copy
 * rather than on the instance given to callers.
 */
package com.solvavo.middleware.frontendurls;

import com.wellato.mobilefabric.rest.ResourceTracer;
import com.wellato.mobilefabric.rest.ResourceTracerImpl;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.utilities.FrontEndUrlUtils;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FrontendResourceIdentifier {

    private static final Logger LOGGER = LogManager.getLogger(FrontendResourceIdentifier.class);

    private ServiceIdentifier serviceIdentifier = new ServiceIdentifier();
    /**
     * Each instance gets its own builder bound to itself, so a copy made by clone() also gets a
     * fresh builder with empty queues.
     */
    private ResourceIdentifierBuilder resourceIdentifierBuilder = new ResourceIdentifierBuilder(this);
    private AppCache appCache;

    public FrontendResourceIdentifier(AppCache appCache) {
        this.appCache = appCache;
    }

    /**
     * Used only by clone(); this(appCache) runs the field initializers first, then the default
     * ServiceIdentifier is replaced by the cloned one.
     */
    private FrontendResourceIdentifier(AppCache appCache, ServiceIdentifier serviceIdentifier) {
        this(appCache);
        this.serviceIdentifier = serviceIdentifier;
    }

    void addMapping(AppVersion appVersion, String operationId, String verb, String frontEndUrl) {
        LOGGER.debug("Adding mapping with service id {}, version {}, frontend url {}, verb {}, operationid {}", appVersion.getAppId(),
            appVersion.getVersion(), frontEndUrl, verb, operationId);
        serviceIdentifier.addService(appVersion, frontEndUrl, verb, operationId);
    }

    void removeMapping(AppVersion appVersion) {
        LOGGER.debug("Removing mapping for service id {} with version {}", appVersion.getAppId(), appVersion.getVersion());
        serviceIdentifier.remove(appVersion);
    }

    public String getOperation(String serviceId, String configUrl, String verb, String version) {
        return serviceIdentifier.getOperation(serviceId, configUrl, verb, version);
    }

    public String getHighestAvailableVersion(String serviceId, String configUrl, String verb) {
        return serviceIdentifier.getHighestAvailableVersion(serviceId, configUrl, verb);
    }

    public ResourceTracer buildResourceTracer() {
        LOGGER.debug("Building resource tracer");
        ResourceTracerImpl resourceTracer = new ResourceTracerImpl();

        // Each configured URL-and-verb entry is kept as one encoded string; decodeHashAndSplit
        // turns it back into tokens, and the first two go to the tracer with the owning service
        // id.
        Set<String> configuredServices = serviceIdentifier.getConfiguredServices();
        for (String service : configuredServices) {
            Set<String> urlVerbs = serviceIdentifier.getConfiguredUrlVerbs(service);
            for (String urlVerb : urlVerbs) {
                String[] tokens = FrontEndUrlUtils.decodeHashAndSplit(urlVerb);
                resourceTracer.addConfigureUrl(tokens[0], tokens[1], service);
            }
        }

        return resourceTracer;
    }

    public ResourceIdentifierBuilder getResourceIdentifierBuilder() {
        return resourceIdentifierBuilder;
    }

    @Override
    protected FrontendResourceIdentifier clone() {
        LOGGER.debug("Cloning frontend resource identifier");
        // The AppCache is shared with the original while the ServiceIdentifier is cloned, so
        // mapping changes on the copy go through its own ServiceIdentifier object.
        return new FrontendResourceIdentifier(appCache, serviceIdentifier.clone());
    }

    protected AppCache getAppCache() {
        return appCache;
    }
}
