/*
 * Declares the single String configuration property holding the global throttling JSON, with a
 * null default. Its name is also the key GlobalThrottlingObserver looks for in change maps.
 */
package com.solvavo.middleware.throttle;

import com.solvavo.middleware.config.ConfigProperty;

public final class GlobalThrottlingProperties<T extends Comparable<T>> extends ConfigProperty<T> {

    public static final GlobalThrottlingProperties<String> GLOBAL_OPERATION_THROTTLING_INFO = new GlobalThrottlingProperties<>(
        "KONY_SERVER_GLOBAL_OPERATION_THROTTLING_INFO", String.class, null);

    private GlobalThrottlingProperties(String name, Class<T> type, T defaultValue) {
        super(name, type, defaultValue);
    }

}
