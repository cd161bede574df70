/*
 * Keeps nested tracing spans as a chain in a map keyed by span name. Each Trace holds its span
 * plus its parent and child keys, and lastKey names the innermost open span. startTrace pushes a
 * span tagged with the constructor's custom tags. stopTrace pops the span when it is innermost, or
 * stops it together with every span opened inside it when called out of order. endTracer keeps
 * stopping the innermost span until none remain. All state is plain instance fields with no
 * synchronization.
 */
package com.solvavo.middleware.tracer;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.appservices.custom.processors.exception.FabricCustomCodeException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.temenos.tracer.TemnSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class MiddlewareTracerImpl implements MiddlewareTracer {

    private static final Logger LOGGER = Logger.getLogger(MiddlewareTracerImpl.class);
    /**
     * Span names must be unique while open; a name can be reused after its trace is stopped.
     */
    private Map<String, Trace> traceMap;
    private String lastKey;
    private Class targetClass;
    private Map<String, String> customTags;

    public MiddlewareTracerImpl(Class targetClass, final Map<String, String> customTags) {

        this.traceMap = new HashMap<>();
        this.lastKey = null;
        // Removes the two keys from the caller's own map, so the caller sees them gone too. A null
        // or empty map is kept as is and adds no tags.
        if (MapUtils.isNotEmpty(customTags)) {
            if (customTags.keySet().contains("X-Kony-RequestId"))
                customTags.remove("X-Kony-RequestId");
            if (customTags.keySet().contains("Module"))
                customTags.remove("Module");
        }
        this.targetClass = targetClass;
        this.customTags = customTags;
    }

    @Override
    public void startTrace(final String spanName) throws FabricCustomCodeException {

        if (StringUtils.isBlank(spanName)) {
            LOGGER.E().errorLog(Logger.T, "Cannot create trace with empty / null name");
            throw new FabricCustomCodeException(Opstatus.CONNECTOR_CUSTOM_CODE_ERROR, "Cannot create trace with empty / null name");
        }
        if (traceMap.containsKey(spanName)) {
            LOGGER.E().errorLog(Logger.T, "Cannot create duplicate trace for Key : {}", spanName);
            throw new FabricCustomCodeException(Opstatus.CONNECTOR_CUSTOM_CODE_ERROR, "Cannot create duplicate trace for Key : {}", spanName);
        }
        // The Optional may be empty. Tagging then does nothing, and the empty Optional is what
        // later reaches stopSpan.
        Optional<TemnSpan> span = Tracer.createSpan(targetClass, spanName);
        addCustomTagsToSpan(span);
        traceMap.put(spanName, new Trace(lastKey, span));
        // Linking the parent to its new child is what lets recursivelyDelete walk down from a span
        // stopped out of order.
        if (StringUtils.isNotBlank(lastKey)) {
            final Trace parentTrace = traceMap.get(lastKey);
            parentTrace.childKey = spanName;
            traceMap.replace(lastKey, parentTrace);
        }
        lastKey = spanName;
    }

    private void addCustomTagsToSpan(Optional<TemnSpan> spanOptional) {
        if (MapUtils.isNotEmpty(customTags)) {
            customTags.forEach((key, value) -> spanOptional.ifPresent(span -> span.tag(key, value)));
        }
    }

    @Override
    public void stopTrace(final String spanName) throws FabricCustomCodeException {

        if (StringUtils.isBlank(spanName)) {
            LOGGER.E().errorLog(Logger.T, "Cannot stop trace with empty / null name");
            throw new FabricCustomCodeException(Opstatus.CONNECTOR_CUSTOM_CODE_ERROR, "Cannot stop trace with empty / null name");
        }
        if (traceMap.containsKey(spanName)){
            // Example: after starting A, B and C, stopTrace("B") takes this else branch. It sets
            // lastKey to A, stops B and then C, and finally clears A's child link.
            if (StringUtils.equals(spanName, lastKey)) {
                final Trace trace = traceMap.get(spanName);
                Tracer.stopSpan(trace.value);
                lastKey = trace.parentKey;
                traceMap.remove(spanName);
            } else {
                LOGGER.E().errorLog(Logger.T, "Parent trace stopped before the child trace for Key : {}", spanName);
                lastKey = traceMap.get(spanName).parentKey;
                recursivelyDelete(spanName);
            }
            // Without clearing the link, a later out-of-order stop of this span would follow a
            // child key that is no longer in the map.
            if (StringUtils.isNotBlank(lastKey)) {
                traceMap.get(lastKey).childKey = null;
            }
        } else {
            LOGGER.E().errorLog(Logger.T, "Trace not found for Key : {}", spanName);
            throw new FabricCustomCodeException(Opstatus.CONNECTOR_CUSTOM_CODE_ERROR, "Trace not found for Key : {}", spanName);
        }
    }

    @Override
    public void endTracer() throws FabricCustomCodeException {
        // Each pass stops the innermost span, and stopTrace moves lastKey to its parent, so
        // recursion depth equals the number of open spans.
        if (StringUtils.isNotBlank(lastKey)) {
            stopTrace(lastKey);
            LOGGER.D().debugLog(Logger.T, "Deleting trace for key : {}", lastKey);
            endTracer();
        }
    }

    /**
     * Follows child links downward, removing and stopping each trace until a null childKey ends
     * the walk.
     */
    private void recursivelyDelete(final String key) {

        if (StringUtils.isNotBlank(key)) {
            final Trace trace = traceMap.remove(key);
            Tracer.stopSpan(trace.value);
            LOGGER.D().debugLog(Logger.T, "Deleting trace for Key : {}", key);
            recursivelyDelete(trace.childKey);
        }
    }

    /**
     * Inner class holding one open span; childKey stays null until a span is started beneath it.
     */
    private class Trace {

        private Optional<TemnSpan> value;

        private String parentKey;

        private String childKey;

        Trace(final String parentKey, final Optional<TemnSpan> span) {

            this.value = span;
            this.parentKey = parentKey;
        }
    }
}
