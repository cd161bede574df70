/*
 * Per-tenant context giving a typed application cache, schema and identity values, environment
 * properties, account URLs, gateway and workflow configuration, and two server-to-server
 * communicators. The implementing class fixes the cache type through the Cacheable-bounded type
 * parameter. No call order is declared here, and each getter stands alone.
 */
package com.solvavo.middleware.tenant;

import com.wellato.api.gateway.GatewayConfig;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.workflow.metadata.WorkflowMetadataManager;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.registry.Cacheable;
import com.solvavo.middleware.servertoservercommunication.ServerToServerCommunication;

import java.util.Map;

public interface TenantBean<T extends Cacheable> {

    public T getAppCache();

    public String getSchemaName();

	/**
	 * This method used to get identifier for a tenant user information.
	 */
	public String getTenantIdentifier();

	
	public String getEnvProperty(String propName);
	
	public String getAccountsBaseUrl();
	
	public  String getAccountsLoginURL();
	
	public  String getTenantId();
	
	public String getAccountsOauthUrl();
	
	public String getLogoutUrl();
	
	GatewayConfig getGatewayConfig(String gatewayAppId, String orchestrationServiceName);
	
	GatewayConfig getGatewayConfig(CacheDirector cacheDirector);
	
	public Map<String, String> getGatewayConfigParams();
	
	public int getGatewayCacheCapacity();
	
	public ConfigurationProperties getConfigurationProperties();

	public WorkflowMetadataManager getWorkflowMetadataManager();
	
	/**
	 * Engagement and integration servers each get their own communicator, matching the endpoint
	 * split in ServerToServerCommunication.
	 */
	ServerToServerCommunication getEngagementServerToServerCommunicator();
	
	ServerToServerCommunication getIntegrationServerToServerCommunicator();	
}
