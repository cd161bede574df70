/*
 * Stand-in: a small working replacement for the outside web log-tracker library's logging helper (no
 * registry serves it). It lists the log4j loggers that exist and looks one up by name.
 */
package log4jwebtracker.logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public final class LoggingUtils {

    private LoggingUtils() {
    }

    /** The root logger first, then every logger that exists, sorted by name. */
    public static List<Logger> getLoggers() {
        final List<Logger> loggers = new ArrayList<Logger>();
        final Enumeration<?> current = LogManager.getCurrentLoggers();
        while (current.hasMoreElements()) {
            loggers.add((Logger) current.nextElement());
        }
        Collections.sort(loggers, new Comparator<Logger>() {
            @Override
            public int compare(final Logger a, final Logger b) {
                return a.getName().compareTo(b.getName());
            }
        });
        loggers.add(0, LogManager.getRootLogger());
        return loggers;
    }

    /** True when the list holds a logger with exactly this name. */
    public static boolean contains(final List<?> loggers, final String name) {
        if (loggers == null || name == null) {
            return false;
        }
        for (final Object logger : loggers) {
            if (logger instanceof Logger && name.equals(((Logger) logger).getName())) {
                return true;
            }
        }
        return false;
    }
}
