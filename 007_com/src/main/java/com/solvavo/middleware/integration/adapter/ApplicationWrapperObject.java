/*
 * Holds, in two final fields, a parsed application definition together with the metadata derived
 * from it, so the cache manager can return both from a single map entry per application id.
 */
package com.solvavo.middleware.integration.adapter;

import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Application;

public class ApplicationWrapperObject {
	private final Application application;
	private final ApplicationMetadata applicationMetadata;
	
	public ApplicationWrapperObject(Application application, ApplicationMetadata applicationMetadata) {
		this.application = application;
		this.applicationMetadata = applicationMetadata;
	}

	public Application getApplication() {
		return application;
	}

	public ApplicationMetadata getAppMetaData() {
		return applicationMetadata;
	}
}
