package com.solvavo.middleware.timer;

/**
 * The actions a timer notification carries; each name() is the key its notification observer is
 * registered under.
 */
public enum TimerActions {
    SERVICES_PUBLISH,
    SERVICES_DELETE,
    ASSET_UPDATE,
    ASSET_DELETE,
    SSL_CERTS_CREATE,
    SSL_CERTS_DELETE,
    HEALTH_CHECK
}
