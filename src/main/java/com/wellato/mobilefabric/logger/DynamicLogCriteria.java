package com.wellato.mobilefabric.logger;

import java.util.function.Function;

import org.apache.logging.log4j.Level;

/**
 * A named rule of the dynamic log level: for a value of a request (tenant, user, client address, ...) it gives
 * the level the request's log lines are written at, or null when the value does not match.
 */
public final class DynamicLogCriteria {

    private final String name;
    private final Function<String, Level> matcher;

    public DynamicLogCriteria(final String name, final Function<String, Level> matcher) {
        this.name = name;
        this.matcher = matcher;
    }

    public String getName() {
        return name;
    }

    /** The level for the value, or null when it does not match. */
    public Level match(final String value) {
        return value == null ? null : matcher.apply(value);
    }
}
