/*
 * Supplies admin engine settings by reading them from the server-to-server communicator given at
 * construction. getAdminConfiguration builds a new AdminConfiguration on each call from the
 * endpoint's URL, its authentication token and the server's environment id, so the result reflects
 * the communicator's values at call time. getHttpClient hands out the client from the shared
 * connector utility.
 */
package com.wellato.middleware.admin.engine.impl;

import com.wellato.adapter.admin.engine.AdminConfiguration;
import com.wellato.adapter.admin.engine.AdminConfigurationProvider;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.connectors.utility.ConnectorUtils;
import com.solvavo.middleware.servertoservercommunication.ServerToServerCommunication;

import org.apache.http.client.HttpClient;

public class AdminConfigurationProviderImpl implements AdminConfigurationProvider {

    private static final Logger LOGGER = Logger.getLogger(AdminConfigurationProviderImpl.class);    

    /**
     * Held for the provider's lifetime; every configuration fetch reads from it.
     */
    private final ServerToServerCommunication serverCommunication;
    public AdminConfigurationProviderImpl(final ServerToServerCommunication serverToServerCommunication) {
        this.serverCommunication = serverToServerCommunication;
    }
    
    @Override
    public HttpClient getHttpClient() {
        return ConnectorUtils.getHttpClient();
    }

    @Override
    public AdminConfiguration getAdminConfiguration() {
        LOGGER.D().debugLog(Logger.T, "Fetching the Admin Configuration");
        return new AdminConfiguration(serverCommunication.getEndPointServerInfo().getUrl(), serverCommunication
                .getEndPointServerInfo().getAuthenticationToken(), serverCommunication.getServerInfo().getEnvironmentId());
    }
}
