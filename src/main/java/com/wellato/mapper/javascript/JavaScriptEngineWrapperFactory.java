package com.wellato.mapper.javascript;

import java.util.Collection;
import java.util.concurrent.ExecutorService;

/**
 * Hands out the JavaScript engines of the app caches.
 */
public final class JavaScriptEngineWrapperFactory {

    private JavaScriptEngineWrapperFactory() {
    }

    /**
     * An unrestricted engine (single-tenant servers).
     */
    public static JavaScriptEngineWrapper getCoreJavaScriptEngineWrapper() {
        return new JavaScriptEngineWrapper();
    }

    /**
     * A sandboxed engine (multi-tenant servers).
     *
     * @param maxCpuTime time limit of one evaluation in milliseconds
     * @param maxMemory memory limit in bytes (logged only)
     * @param allowedClasses the Java classes scripts may use
     * @param executorService runs the evaluations
     */
    public static JavaScriptEngineWrapper getNSJavaScriptEngineWrapper(long maxCpuTime, long maxMemory,
            Collection<Class<?>> allowedClasses, ExecutorService executorService) {
        return new JavaScriptEngineWrapper(maxCpuTime, maxMemory, allowedClasses, executorService);
    }
}
