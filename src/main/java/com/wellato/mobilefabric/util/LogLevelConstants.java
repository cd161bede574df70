package com.wellato.mobilefabric.util;

import org.apache.logging.log4j.Level;

/**
 * Log levels with a fixed meaning in the dynamic log level handling.
 */
public final class LogLevelConstants {

    /** The level a client log level override falls back to when its value is not a level: logging off. */
    public static final Level KONY_DEFAULT_OFF_LEVEL = Level.OFF;

    private LogLevelConstants() {
    }
}
