/*
 * Keeps one tracer per target class for each thread. initialize must run on a thread before
 * getTracer, because getTracer reads that thread's map without a null check. endTracer closes all
 * spans of one class's tracer and forgets that tracer, and destroy drops the thread's whole map.
 */
package com.solvavo.middleware.tracer;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.custom.processors.exception.FabricCustomCodeException;
import com.solvavo.middleware.exceptions.Opstatus;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class MiddlewareTracerStore {

    private static final ThreadLocal<Map<Class, MiddlewareTracer>> TRACER_MAP = new ThreadLocal<>();
    private static final Logger LOGGER = Logger.getLogger(MiddlewareTracerStore.class);

    public static void initialize() {
        TRACER_MAP.set(new HashMap<>());
    }

    public static MiddlewareTracer getTracer(final Class clazz, final Map<String, String> customTags) throws FabricCustomCodeException {
        if (Objects.isNull(clazz)) {
            LOGGER.E().errorLog(Logger.T, "Cannot create Middleware Tracer for empty class");
            throw new FabricCustomCodeException(Opstatus.CONNECTOR_CUSTOM_CODE_ERROR, "Cannot create Middleware Tracer for empty class");
        }
        // Custom tags take effect only when a class's tracer is first created; later calls with
        // other tags get the existing tracer unchanged.
        if (!TRACER_MAP.get().containsKey(clazz)) {
            TRACER_MAP.get().put(clazz, new MiddlewareTracerImpl(clazz, customTags));
        }
        return TRACER_MAP.get().get(clazz);
    }

    public static void endTracer(final Class clazz) throws FabricCustomCodeException {
        // Does nothing when the thread has no map or no tracer for the class.
        if (Objects.nonNull(TRACER_MAP.get()) && TRACER_MAP.get().containsKey(clazz)) {
            MiddlewareTracerImpl middlewareTracer = (MiddlewareTracerImpl) TRACER_MAP.get().get(clazz);
            middlewareTracer.endTracer();
            TRACER_MAP.get().remove(clazz);
        }
    }

    public static void destroy() {
        TRACER_MAP.remove();
    }

    private MiddlewareTracerStore() {
    }
}
