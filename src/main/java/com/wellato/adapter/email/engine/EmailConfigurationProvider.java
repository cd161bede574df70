package com.wellato.adapter.email.engine;

import org.apache.http.client.HttpClient;

/**
 * Gives the email engine its HTTP client and configuration.
 */
public interface EmailConfigurationProvider {

    HttpClient getHttpClient();

    EmailConfiguration getEmailConfiguration();
}
