package com.wellato.adapter.sapjco.core;

/**
 * The one destination manager of the server (JCo allows a single destination data provider).
 */
public final class SapJcoDestinationProviderManagerFactory {

    private static final SapJcoDestinationProviderManager MANAGER = new SapJcoDestinationProviderManager();

    private SapJcoDestinationProviderManagerFactory() {
    }

    public static SapJcoDestinationProviderManager getDestinationManager() {
        return MANAGER;
    }
}
