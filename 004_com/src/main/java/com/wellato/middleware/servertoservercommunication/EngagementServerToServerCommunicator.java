/*
 * Supplies the engagement service URL as the endpoint that the base class pairs with a signed
 * token.
 */
package com.wellato.middleware.servertoservercommunication;

import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.GatewayHelper;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.registry.Cacheable;
import com.solvavo.middleware.tenant.TenantBean;

public class EngagementServerToServerCommunicator extends AbstractServerToServerCommunicationImpl {

    private static final Logger LOGGER = Logger.getLogger(EngagementServerToServerCommunicator.class);

    public EngagementServerToServerCommunicator(TenantBean<? extends Cacheable> tenantBean) {
        super(tenantBean);
    }

    @Override
    public String getTrustedEndpointServerUrl() throws GatewayException {
        // The URL is built from the trust-auth URL, host name and environment id captured at
        // construction. Unlike the integration communicator, it gets no "/admin" suffix.
        String trustedEngagementServerUrl = GatewayHelper.getTrustedEngagementUrl(serverInfo().getTrustedAuthURL(),
                serverInfo().getHostName(), serverInfo().getEnvironmentId());
        LOGGER.D().debugLog(Logger.T, "Trusted engagement service url : {} for the environment with environment id : {}",
                trustedEngagementServerUrl, serverInfo().getEnvironmentId());
        return trustedEngagementServerUrl;
    }

}
