/*
 * Supplies connectors and application lookups to the service layer from the integration adapter's
 * cache. Each connector comes from the service executor and is then told that this delegate is its
 * calling processor.
 */
package com.solvavo.middleware.integration.adapter;

import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.services.AbstractServiceTestDelegate;

class IntegrationAdapterServiceDelegate extends AbstractServiceTestDelegate {
	private final IntegrationAdapterCacheManager integrationAdapterCacheManager; 
	public IntegrationAdapterServiceDelegate(IntegrationAdapterCacheManager integrationAdapterCacheManager) {
		this.integrationAdapterCacheManager = integrationAdapterCacheManager;
	}
	
	@Override
	public Connector getConnector(String serviceType) throws ProcessorException {
		Connector connector = ServiceExecutor.getConnector(serviceType, integrationAdapterCacheManager);	
		connector.setCallingProcessor(this);
		return connector;
	}

	@Override
	protected Application getApplication(String appId, String version) {
		return integrationAdapterCacheManager.getApplication(appId);
	}

	@Override
	protected ApplicationMetadata getApplicationMetadata(String appId,
			String version) {
		return integrationAdapterCacheManager.getApplicationMetadata(appId);
	}
}
