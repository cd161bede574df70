/*
 * Gives the email engine an HTTP client and an email configuration. The configuration is built
 * from the endpoint URL and authentication token of the injected server-to-server communication
 * object. The endpoint info is read again on every call rather than cached.
 */
package com.wellato.middleware.email.engine.impl;

import com.wellato.adapter.email.engine.EmailConfiguration;
import com.wellato.adapter.email.engine.EmailConfigurationProvider;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.connectors.utility.ConnectorUtils;
import com.solvavo.middleware.servertoservercommunication.ServerToServerCommunication;

import org.apache.http.client.HttpClient;

public class EmailConfigProviderImpl implements EmailConfigurationProvider {

    private static final Logger LOGGER = Logger.getLogger(EmailConfigProviderImpl.class);

    /**
     * Set once in the constructor and used only to read endpoint details.
     */
    private final ServerToServerCommunication serverCommunication;

    public EmailConfigProviderImpl(ServerToServerCommunication serverCommunication) {
        this.serverCommunication = serverCommunication;
    }

    @Override
    public HttpClient getHttpClient() {
        // Returns the connector utilities' client, independent of serverCommunication.
        return ConnectorUtils.getHttpClient();
    }

    @Override
    public EmailConfiguration getEmailConfiguration() {
        LOGGER.D().debugLog(Logger.T, "Fetching the KMS Email Configuration");
        // Calls getEndPointServerInfo twice, once for the URL and once for the token.
        return new EmailConfiguration(this.serverCommunication.getEndPointServerInfo().getUrl(), this.serverCommunication.getEndPointServerInfo().getAuthenticationToken());
    }
}
