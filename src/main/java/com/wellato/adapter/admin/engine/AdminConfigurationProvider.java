package com.wellato.adapter.admin.engine;

import org.apache.http.client.HttpClient;

/**
 * Gives the admin engine its HTTP client and configuration.
 */
public interface AdminConfigurationProvider {

    HttpClient getHttpClient();

    AdminConfiguration getAdminConfiguration();
}
