/*
 * Collects pending additions and removals of frontend URL mappings and applies them in one batch
 * to a clone of the current FrontendResourceIdentifier. build() runs queued removals before queued
 * additions, so additions for a version are applied after that version's removal; it then
 * registers the clone with the AppCache and returns it.
 */
package com.solvavo.middleware.frontendurls;

import com.solvavo.commons.vo.AppVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourceIdentifierBuilder {

    private static final Logger LOGGER = LogManager.getLogger(ResourceIdentifierBuilder.class);

    private FrontendResourceIdentifier frontendResourceIdentifier;
    private Map<AppVersion, List<String[]>> operationsToAdd = new HashMap<>();
    private List<AppVersion> serviceToDelete = new ArrayList<>();

    public ResourceIdentifierBuilder(FrontendResourceIdentifier frontendResourceIdentifier) {
        this.frontendResourceIdentifier = frontendResourceIdentifier;
    }

    public void add(AppVersion appVersion, String operationId, String verb, String frontEndUrl) {
        if (operationsToAdd.get(appVersion) == null) {
            operationsToAdd.put(appVersion, new ArrayList<>());
        }
        // The array order operationId, verb, frontEndUrl matches how build() reads data[0],
        // data[1], data[2] into addMapping; repeated calls append duplicates rather than replacing
        // them.
        operationsToAdd.get(appVersion).add(new String[]{operationId, verb, frontEndUrl});
    }

    public void remove(AppVersion appVersion) {
        this.serviceToDelete.add(appVersion);
    }

    public FrontendResourceIdentifier build() {
        if (isUpdateRequired()) {
            LOGGER.debug("Building Frontend resource identifier");
            FrontendResourceIdentifier frontendResourceIdentifierClone = frontendResourceIdentifier.clone();
            serviceToDelete.stream().forEach(appVersion -> frontendResourceIdentifierClone.removeMapping(appVersion));
            operationsToAdd.entrySet().stream().forEach(entry ->
                    entry.getValue().forEach(data ->
                            frontendResourceIdentifierClone.addMapping(entry.getKey(), data[0], data[1], data[2])));
            // The queues are emptied so a later build() with no new changes returns the original
            // instance; this builder still points at that original, so further changes belong on
            // the returned clone's own builder.
            operationsToAdd.clear();
            serviceToDelete.clear();

            frontendResourceIdentifierClone.getAppCache().initializeFrontendResourceTracer(frontendResourceIdentifierClone);
            return frontendResourceIdentifierClone;
        }

        return this.frontendResourceIdentifier;
    }

    private boolean isUpdateRequired() {
        return !this.operationsToAdd.isEmpty() || !this.serviceToDelete.isEmpty();
    }
}
