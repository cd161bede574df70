package com.solvavo.middleware.service.registry;

/**
 * Marks a service interface whose implementation is registered in the {@link ServiceRegistry} and
 * looked up by the interface.
 */
public interface MappableService {
}
