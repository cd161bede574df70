package com.wellato.mobilefabric.logger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;

/**
 * Context-wide log4j2 filter of the dynamic log level: when the thread context holds a level under the key
 * (set by {@link DynamicLogManager}), events at that level or more severe are accepted whatever the logger
 * levels say; otherwise the filter stays neutral.
 */
public final class DynamicLogFilter extends AbstractFilter {

    private final String contextKey;

    private DynamicLogFilter(final String contextKey) {
        super(Result.ACCEPT, Result.NEUTRAL);
        this.contextKey = contextKey;
    }

    /** A filter reading the level under the given thread context key. */
    public static DynamicLogFilter create(final String contextKey) {
        return new DynamicLogFilter(contextKey);
    }

    @Override
    public Result filter(final LogEvent event) {
        final String level = event.getContextData() == null ? null
                : event.getContextData().<String>getValue(contextKey);
        return decide(event.getLevel(), level);
    }

    @Override
    public Result filter(final Logger logger, final Level level, final Marker marker, final String msg,
            final Object... params) {
        return decide(level, ThreadContext.get(contextKey));
    }

    @Override
    public Result filter(final Logger logger, final Level level, final Marker marker, final Object msg,
            final Throwable t) {
        return decide(level, ThreadContext.get(contextKey));
    }

    @Override
    public Result filter(final Logger logger, final Level level, final Marker marker, final Message msg,
            final Throwable t) {
        return decide(level, ThreadContext.get(contextKey));
    }

    private Result decide(final Level eventLevel, final String dynamicLevelName) {
        final Level dynamicLevel = Level.toLevel(dynamicLevelName, null);
        if (eventLevel == null || dynamicLevel == null || dynamicLevel == Level.OFF) {
            return onMismatch;
        }
        return eventLevel.isMoreSpecificThan(dynamicLevel) ? onMatch : onMismatch;
    }
}
