/*
 * Hands the trace log day key from request logging to response logging on the same thread; because
 * the thread-local is inheritable, threads started after it is set receive a copy.
 */
package com.solvavo.middleware.datasourcelogs;

public final class TraceLogContextHolder {

    private static final ThreadLocal<String> TRACE_LOG_DATE_KEY_HOLDER = new InheritableThreadLocal<>();

    private TraceLogContextHolder() {
    }

    public static void setDateKey(String daykey) {
        TRACE_LOG_DATE_KEY_HOLDER.set(daykey);
    }

    public static void removeDayKey() {
        TRACE_LOG_DATE_KEY_HOLDER.remove();
    }

    public static String getDayKey() {
        return TRACE_LOG_DATE_KEY_HOLDER.get();
    }
}
