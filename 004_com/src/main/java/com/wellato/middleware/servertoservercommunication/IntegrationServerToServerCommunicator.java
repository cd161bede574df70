/*
 * Supplies the integration server URL, always ending in "/admin", as the endpoint that the base
 * class pairs with a signed token.
 */
package com.wellato.middleware.servertoservercommunication;

import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.GatewayHelper;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.registry.Cacheable;
import com.solvavo.middleware.tenant.TenantBean;

public class IntegrationServerToServerCommunicator extends AbstractServerToServerCommunicationImpl {

    private static final Logger LOGGER = Logger.getLogger(IntegrationServerToServerCommunicator.class);

    public IntegrationServerToServerCommunicator(TenantBean<? extends Cacheable> tenantBean) {
        super(tenantBean);
    }

    @Override
    public String getTrustedEndpointServerUrl() throws GatewayException {
        // This is the same trusted server URL the base class signs the token against, so the
        // endpoint and the token point at the same server.
        String trustedIntegrationServerUrl = GatewayHelper.getTrustedServerUrl(serverInfo().getTrustedAuthURL(),
                serverInfo().getHostName(), serverInfo().getEnvironmentId());

        // Adds "/admin" only when it is missing, so a URL that already ends with it is not
        // doubled.
        trustedIntegrationServerUrl = getValidTrustedIntegrationUrl(trustedIntegrationServerUrl);

        LOGGER.D().debugLog(Logger.T,
                "Trusted integration server url : {} for the environment with environment id : {}", trustedIntegrationServerUrl,
                serverInfo().getEnvironmentId());
        return trustedIntegrationServerUrl;
    }
}
