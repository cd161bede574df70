/*
 * Supplies the email engine with its configuration by adapting a ServerToServerCommunication
 * passed to the constructor. The HTTP client comes from the shared connector utility. The endpoint
 * URL and authentication token both come from the communication object, which this class holds but
 * does not create.
 */
package com.wellato.middleware.email.engine.impl;

import com.wellato.adapter.email.engine.EmailConfiguration;
import com.wellato.adapter.email.engine.EmailConfigurationProvider;
import com.solvavo.middleware.connectors.utility.ConnectorUtils;
import com.solvavo.middleware.emailengine.ServerToServerCommunication;

import org.apache.http.client.HttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmailConfigProviderImpl implements EmailConfigurationProvider {
    private static final Logger LOGGER = LogManager.getLogger(EmailConfigProviderImpl.class);

    private final ServerToServerCommunication serverCommunication;

    public EmailConfigProviderImpl(final ServerToServerCommunication serverToServerCommunication) {
        super();
        this.serverCommunication = serverToServerCommunication;
    }

    @Override
    public HttpClient getHttpClient() {
        return ConnectorUtils.getHttpClient();
    }

    @Override
    public EmailConfiguration getEmailConfiguration() {
        LOGGER.debug("Fetching the KMS Email Configuration");
        // getEndPointServerInfo is called once for the URL and once for the token, and any runtime
        // exception it throws reaches the caller unwrapped.
        return new EmailConfiguration(serverCommunication.getEndPointServerInfo().getUrl(), serverCommunication.getEndPointServerInfo().getAuthenticationToken());
    }

}
