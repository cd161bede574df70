/*
 * Gathers pending mapping changes for a FrontendResourceIdentifier and applies them in one step.
 * add queues operation mappings per AppVersion, and remove queues whole AppVersions for removal.
 * build applies removals first, then additions, to a clone of the constructor's identifier. It
 * then initializes the clone's frontend resource tracer and returns the clone.
 */
package com.solvavo.middleware.frontendurls;

import com.solvavo.commons.vo.AppVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ResourceIdentifierBuilder {

	private final static Logger LOGGER = Logger.getLogger(ResourceIdentifierBuilder.class);

	private FrontendResourceIdentifier frontendResourceIdentifier;

	/**
	 * Each array holds operationId, verb and frontEndUrl, in that order, as build reads them.
	 */
	private Map<AppVersion, List<String[]>> operationsToAdd = new HashMap<>();

	private List<AppVersion> serviceToDelete = new ArrayList<>();

	public ResourceIdentifierBuilder(FrontendResourceIdentifier frontendResourceIdentifier) {
		this.frontendResourceIdentifier = frontendResourceIdentifier;
	}

	public void add(AppVersion appVersion, String operationId, String verb, String frontEndUrl) {
		// The first add for an AppVersion creates its list, and later adds append to it.
		if(operationsToAdd.get(appVersion) == null) {
			operationsToAdd.put(appVersion, new ArrayList<String[]>());
		}
		operationsToAdd.get(appVersion).add(new String[] {operationId, verb, frontEndUrl});
	}

	public void remove(AppVersion appVersion) {
		serviceToDelete.add(appVersion);
	}

	public FrontendResourceIdentifier build() {
		if(isUpdateRequired()) {
			LOGGER.debug("Building Frontend resource identifier");
			// Pending changes are applied to a copy; the original identifier is left untouched
			FrontendResourceIdentifier frontendResourceIdentifierClone = frontendResourceIdentifier.clone();
			serviceToDelete.stream().forEach(appVersion -> frontendResourceIdentifierClone.removeMapping(appVersion));
			operationsToAdd.entrySet().stream().forEach(
					entry -> entry.getValue().forEach(
							data -> frontendResourceIdentifierClone
								.addMapping(entry.getKey(), data[0], data[1], data[2])));
			// Clearing lets the builder be reused. A following build with no new calls returns the
			// constructor's identifier, not this clone.
			operationsToAdd.clear();
			serviceToDelete.clear();
			frontendResourceIdentifierClone.getAppCache().initializeFrontendResourceTracer(frontendResourceIdentifierClone);
			return frontendResourceIdentifierClone;
		} else {
			// With nothing queued, no clone is made.
			return frontendResourceIdentifier;
		}
	}

	private boolean isUpdateRequired() {
		return !operationsToAdd.isEmpty() || !serviceToDelete.isEmpty();
	}

}
