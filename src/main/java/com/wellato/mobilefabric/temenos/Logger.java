package com.wellato.mobilefabric.temenos;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.spi.ExtendedLogger;

/**
 * Logger facade of the middleware. It logs through log4j2: {@link #getLogger(Class)} gives the facade of the
 * class's log4j2 logger, and the level views {@link #D()}, {@link #I()}, {@link #W()} and {@link #E()} write
 * the lines. Every line carries the marker {@link #T}; messages use log4j2 "{}" placeholders, and a
 * Throwable given as the last argument (beyond the placeholders) is logged with its stack trace.
 * The source location of a line is the caller's, not this facade's.
 */
public final class Logger {

    /** The marker every log line of the callers carries (log4j2 marker named "T"). */
    public static final Marker T = MarkerManager.getMarker("T");

    private final DebugLevel debugLevel;
    private final InfoLevel infoLevel;
    private final WarnLevel warnLevel;
    private final ErrorLevel errorLevel;

    private Logger(final ExtendedLogger logger) {
        this.debugLevel = new DebugLevel(logger);
        this.infoLevel = new InfoLevel(logger);
        this.warnLevel = new WarnLevel(logger);
        this.errorLevel = new ErrorLevel(logger);
    }

    /**
     * Returns the logger of the given class (log4j2 logger named after the class, from the logger context of
     * the class's class loader).
     */
    public static Logger getLogger(final Class<?> clazz) {
        return new Logger(LogManager.getContext(clazz.getClassLoader(), false).getLogger(clazz.getName()));
    }

    /** Debug and trace lines. */
    public DebugLevel D() {
        return debugLevel;
    }

    /** Info lines. */
    public InfoLevel I() {
        return infoLevel;
    }

    /** Warning lines. */
    public WarnLevel W() {
        return warnLevel;
    }

    /** Error lines. */
    public ErrorLevel E() {
        return errorLevel;
    }

    /** Debug and trace level view of a logger. */
    public static final class DebugLevel {
        private static final String FQCN = DebugLevel.class.getName();
        private final ExtendedLogger logger;

        private DebugLevel(final ExtendedLogger logger) {
            this.logger = logger;
        }

        public void debugLog(final Marker marker, final String message, final Object... params) {
            logger.logIfEnabled(FQCN, Level.DEBUG, marker, message, params);
        }

        public void traceLog(final Marker marker, final String message, final Object... params) {
            logger.logIfEnabled(FQCN, Level.TRACE, marker, message, params);
        }

        public boolean isDebugEnabled() {
            return logger.isDebugEnabled(T);
        }

        public boolean isTraceEnabled() {
            return logger.isTraceEnabled(T);
        }
    }

    /** Info level view of a logger. */
    public static final class InfoLevel {
        private static final String FQCN = InfoLevel.class.getName();
        private final ExtendedLogger logger;

        private InfoLevel(final ExtendedLogger logger) {
            this.logger = logger;
        }

        public void infoLog(final Marker marker, final String message, final Object... params) {
            logger.logIfEnabled(FQCN, Level.INFO, marker, message, params);
        }
    }

    /** Warning level view of a logger. */
    public static final class WarnLevel {
        private static final String FQCN = WarnLevel.class.getName();
        private final ExtendedLogger logger;

        private WarnLevel(final ExtendedLogger logger) {
            this.logger = logger;
        }

        public void warnLog(final Marker marker, final String message, final Object... params) {
            logger.logIfEnabled(FQCN, Level.WARN, marker, message, params);
        }
    }

    /** Error level view of a logger. */
    public static final class ErrorLevel {
        private static final String FQCN = ErrorLevel.class.getName();
        private final ExtendedLogger logger;

        private ErrorLevel(final ExtendedLogger logger) {
            this.logger = logger;
        }

        public void errorLog(final Marker marker, final String message, final Object... params) {
            logger.logIfEnabled(FQCN, Level.ERROR, marker, message, params);
        }
    }
}
