/*
 * Holds the trace-log day key per thread, from request logging to response logging. Because it is
 * an InheritableThreadLocal, threads started after a key is set inherit it.
 */
package com.solvavo.middleware.datasourcelogs;

public class TraceLogContextHolder {
	private static final ThreadLocal<String> TRACE_LOG_DATE_KEY_HOLDER = new InheritableThreadLocal<>();

	public static void setDateKey(String daykey) {
		TRACE_LOG_DATE_KEY_HOLDER.set(daykey);
	}

	public static void removeDayKey() {
		TRACE_LOG_DATE_KEY_HOLDER.remove();
	}

	public static String getDayKey() {
		return TRACE_LOG_DATE_KEY_HOLDER.get();
	}

	private TraceLogContextHolder() {
	}
}
