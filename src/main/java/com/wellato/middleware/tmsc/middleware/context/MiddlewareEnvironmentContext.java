/*
 * Value object tying a metering-service connection to an account, an environment and an app. Two
 * contexts are equal when their connection base URLs and the three ids match, so the auth token
 * never affects equality. hashCode uses the same four values, so equal contexts land in the same
 * hash bucket.
 */
package com.wellato.middleware.tmsc.middleware.context;

import com.wellato.middleware.tmsc.dto.TemenosMeteringSvcConnectionDTO;

import java.util.Objects;

/**
 * The account, environment and app a metric is counted for, and the metering service it goes to.
 */
public class MiddlewareEnvironmentContext {

    private final TemenosMeteringSvcConnectionDTO connection;
    private final String accountId;
    private final String environmentId;
    private final String appName;

    public MiddlewareEnvironmentContext(TemenosMeteringSvcConnectionDTO connection, String accountId,
            String environmentId, String appName) {
        this.connection = connection;
        this.accountId = accountId;
        this.environmentId = environmentId;
        this.appName = appName;
    }

    public TemenosMeteringSvcConnectionDTO getConnection() {
        return connection;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getEnvironmentId() {
        return environmentId;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Same service URL, account, environment and app.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MiddlewareEnvironmentContext)) {
            return false;
        }
        MiddlewareEnvironmentContext that = (MiddlewareEnvironmentContext) other;
        // Compares base URLs rather than connection objects, since the connection DTO defines no
        // equals of its own and would otherwise compare by identity; a null connection on both
        // sides counts as equal.
        return Objects.equals(baseUrl(), that.baseUrl()) && Objects.equals(accountId, that.accountId)
                && Objects.equals(environmentId, that.environmentId) && Objects.equals(appName, that.appName);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the four values equals compares, so two contexts with different tokens
        // but the same URL and ids hash alike.
        return Objects.hash(baseUrl(), accountId, environmentId, appName);
    }

    /**
     * A context built with a null connection yields a null URL instead of throwing, and
     * Objects.equals and Objects.hash both accept null.
     */
    private String baseUrl() {
        return connection == null ? null : connection.getBaseUrl();
    }
}
