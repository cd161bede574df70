package com.wellato.mobilefabric.logger;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.ThreadContext;

/**
 * Diagnostic context of the current thread, kept in the log4j2 thread context so that every log line of a
 * request can show its request id, stage and custom fields (pattern keys %X{requestID}, %X{stageName}, ...).
 */
public final class DiagnosticContext {

    /** Thread context key of the request id (the same key the device log service writes). */
    public static final String REQUEST_ID = "requestID";

    /** Thread context key of the stage (timer) the thread is running. */
    public static final String STAGE_NAME = "stageName";

    private static final String REQUEST_ID_ATTRIBUTE = "requestID";
    private static final String REQUEST_ID_HEADER = "X-Kony-RequestId";

    private DiagnosticContext() {
    }

    /**
     * Starts the context of a request: its request id is the "requestID" request attribute, else the
     * X-Kony-RequestId header, else a new random id; the id is kept as the request attribute so that later
     * readers of the request get the same one.
     */
    public static void addFromRequest(final HttpServletRequest request) {
        if (request == null) {
            return;
        }
        String requestId = null;
        final Object attribute = request.getAttribute(REQUEST_ID_ATTRIBUTE);
        if (attribute instanceof String) {
            requestId = (String) attribute;
        }
        if (StringUtils.isBlank(requestId)) {
            requestId = request.getHeader(REQUEST_ID_HEADER);
        }
        if (StringUtils.isBlank(requestId)) {
            requestId = UUID.randomUUID().toString();
        }
        request.setAttribute(REQUEST_ID_ATTRIBUTE, requestId);
        setRequestId(requestId);
    }

    /** Adds a field to the context; a blank key or a null value is ignored. */
    public static void addCustomFields(final String key, final String value) {
        if (StringUtils.isNotBlank(key) && value != null) {
            ThreadContext.put(key, value);
        }
    }

    public static void setRequestId(final String requestId) {
        if (StringUtils.isBlank(requestId)) {
            ThreadContext.remove(REQUEST_ID);
        } else {
            ThreadContext.put(REQUEST_ID, requestId);
        }
    }

    /** The request id of the current thread, or null. */
    public static String getRequestId() {
        return ThreadContext.get(REQUEST_ID);
    }

    /** Sets the stage the thread is running (the timers set it when they start). */
    public static void setStageName(final String stageName) {
        if (StringUtils.isBlank(stageName)) {
            ThreadContext.remove(STAGE_NAME);
        } else {
            ThreadContext.put(STAGE_NAME, stageName);
        }
    }

    public static void removeStageName() {
        ThreadContext.remove(STAGE_NAME);
    }

    /** Clears the whole context of the current thread (map and stack), at the end of a request. */
    public static void remove() {
        ThreadContext.clearAll();
    }
}
