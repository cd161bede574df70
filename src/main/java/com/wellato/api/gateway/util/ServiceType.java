package com.wellato.api.gateway.util;

/**
 * The kind of server a gateway configuration is made for.
 */
public enum ServiceType {
    INTEGRATION
}
