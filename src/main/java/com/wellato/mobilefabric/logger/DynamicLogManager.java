package com.wellato.mobilefabric.logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.ThreadContext;

import com.wellato.mobilefabric.util.LogLevelConstants;

/**
 * Dynamic log level of requests: criteria (by name) say which requests are logged at a finer level; when a
 * value of the current request matches, the level goes into the log4j2 thread context under the manager's key,
 * where {@link DynamicLogFilter} reads it. The level is cleared at the end of each request
 * ({@link #resetLevel()}).
 */
public final class DynamicLogManager {

    private final String contextKey;
    private final Map<String, DynamicLogCriteria> criteria = new ConcurrentHashMap<>();

    private DynamicLogManager(final String contextKey) {
        this.contextKey = contextKey;
    }

    /** A manager that keeps the level under the given thread context key. */
    public static DynamicLogManager create(final String contextKey) {
        return new DynamicLogManager(contextKey);
    }

    /**
     * Sets (or replaces) the criterion of the name from its configuration text (see
     * {@link DynamicLogCriteriaHelper#buildLogCriteria(String, String)}).
     */
    public void add(final String name, final String configuration) {
        add(DynamicLogCriteriaHelper.buildLogCriteria(name, configuration));
    }

    /** Sets (or replaces) a criterion. */
    public void add(final DynamicLogCriteria criterion) {
        if (criterion != null && criterion.getName() != null) {
            criteria.put(criterion.getName(), criterion);
        }
    }

    /**
     * Checks the value against the criterion of the name; on a match the thread's level becomes the matched
     * one, or stays the finer one when an earlier criterion already set a finer level.
     */
    public void matchAndSetLevel(final String name, final String value) {
        final DynamicLogCriteria criterion = name == null ? null : criteria.get(name);
        if (criterion == null) {
            return;
        }
        final Level level = criterion.match(value);
        if (level == null) {
            return;
        }
        final Level current = Level.toLevel(ThreadContext.get(contextKey), null);
        if (current == null || level.isLessSpecificThan(current)) {
            ThreadContext.put(contextKey, level.name());
        }
    }

    /** Clears the dynamic level of the current thread. */
    public void resetLevel() {
        ThreadContext.remove(contextKey);
    }

    /** The dynamic level of the current thread under the key, or the default off level when none is set. */
    public static Level getThreadContextLevel(final String contextKey) {
        return Level.toLevel(ThreadContext.get(contextKey), LogLevelConstants.KONY_DEFAULT_OFF_LEVEL);
    }
}
