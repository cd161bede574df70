/*
 * Stand-in: a small replacement for the outside licence library's log holder (no registry serves it).
 * The application sets the logger the licence library writes to.
 */
package com.solvavo.licensing.utils;

import org.apache.log4j.Logger;

public final class LogUtil {

    /** Logger the licence library writes to; set by the application, the library's own one until then. */
    public static Logger _logger = Logger.getLogger(LogUtil.class);

    private LogUtil() {
    }
}
