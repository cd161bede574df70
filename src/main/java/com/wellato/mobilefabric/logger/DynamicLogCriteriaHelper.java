package com.wellato.mobilefabric.logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;

/**
 * Builds {@link DynamicLogCriteria}.
 */
public final class DynamicLogCriteriaHelper {

    private DynamicLogCriteriaHelper() {
    }

    /**
     * The criterion of the client log level override: when enabled, the value (the level a client asks for,
     * e.g. "DEBUG") is the level; when disabled nothing matches.
     */
    public static DynamicLogCriteria buildClientOverrideLogCriteria(final String name, final boolean enabled) {
        return new DynamicLogCriteria(name, value -> enabled ? Level.toLevel(value.trim(), null) : null);
    }

    /**
     * A criterion from its configuration text: entries separated by commas, each {@code value=LEVEL} (or
     * {@code value:LEVEL}); an entry without a level means DEBUG. Values match exactly; a blank text gives a
     * criterion that matches nothing.
     */
    public static DynamicLogCriteria buildLogCriteria(final String name, final String configuration) {
        final Map<String, Level> levels = new HashMap<>();
        if (StringUtils.isNotBlank(configuration)) {
            for (String item : configuration.split(",")) {
                final String entry = item.trim();
                if (entry.isEmpty()) {
                    continue;
                }
                final int separator = StringUtils.indexOfAny(entry, '=', ':');
                final String value = separator < 0 ? entry : entry.substring(0, separator).trim();
                final Level level = separator < 0 ? Level.DEBUG
                        : Level.toLevel(entry.substring(separator + 1).trim().toUpperCase(Locale.ROOT), Level.DEBUG);
                if (!value.isEmpty()) {
                    levels.put(value, level);
                }
            }
        }
        return new DynamicLogCriteria(name, levels::get);
    }
}
