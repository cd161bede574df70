package com.wellato.mobilefabric.temenos;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import com.temenos.tracer.TemnSpan;

/**
 * Per-thread request tracer. A request thread starts it with {@link #initializeTracer(String, String)} and ends
 * it with {@link #destroyTracer()}; in between, {@link #createSpan(Class, String)} opens a span (tagged with
 * the module, the trace id, the class and the parent span) and {@link #stopSpan(Optional)} finishes it. On a
 * thread where no tracer was started no span is made, and the Optional is empty. Finished spans are written to
 * the debug log with their duration.
 */
public final class Tracer {

    private static final Logger LOGGER = Logger.getLogger(Tracer.class);

    private static final ThreadLocal<TraceContext> CONTEXT = new ThreadLocal<>();

    /** The product modules a trace can belong to. */
    public enum QFModule {
        Integration("Integration");

        private final String moduleName;

        QFModule(final String moduleName) {
            this.moduleName = moduleName;
        }

        public String getModuleName() {
            return moduleName;
        }
    }

    private Tracer() {
    }

    /**
     * Starts the tracer of the current thread. The trace id is the given request id, or a new random id when
     * it is blank. A tracer already running on the thread is replaced.
     */
    public static void initializeTracer(final String moduleName, final String requestId) {
        final String traceId = StringUtils.isBlank(requestId) ? UUID.randomUUID().toString() : requestId;
        CONTEXT.set(new TraceContext(moduleName, traceId));
    }

    /** Ends the tracer of the current thread; spans still open are finished first (innermost first). */
    public static void destroyTracer() {
        final TraceContext context = CONTEXT.get();
        if (context != null) {
            while (!context.openSpans.isEmpty()) {
                finish(context, context.openSpans.peek());
            }
        }
        CONTEXT.remove();
    }

    /**
     * Opens a span named "SimpleClassName.spanName" under the innermost open span of this thread's trace.
     *
     * @return the span, or empty when no tracer runs on this thread
     */
    public static Optional<TemnSpan> createSpan(final Class<?> clazz, final String spanName) {
        final TraceContext context = CONTEXT.get();
        if (context == null) {
            return Optional.empty();
        }
        final String className = clazz == null ? "" : clazz.getSimpleName();
        final TemnSpan span = new TemnSpan(StringUtils.isEmpty(className) ? spanName : className + "." + spanName);
        span.tag("module", context.moduleName);
        span.tag("traceId", context.traceId);
        if (clazz != null) {
            span.tag("class", clazz.getName());
        }
        final TemnSpan parent = context.openSpans.peek();
        if (parent != null) {
            span.tag("parent", parent.getName());
        }
        context.openSpans.push(span);
        return Optional.of(span);
    }

    /** Finishes the span (when present) and, if it is open on this thread, the spans opened inside it. */
    public static void stopSpan(final Optional<TemnSpan> span) {
        if (span == null || !span.isPresent()) {
            return;
        }
        final TraceContext context = CONTEXT.get();
        if (context == null || !context.openSpans.contains(span.get())) {
            if (!span.get().isFinished()) {
                span.get().finish();
                log(null, span.get());
            }
            return;
        }
        finish(context, span.get());
    }

    private static void finish(final TraceContext context, final TemnSpan span) {
        TemnSpan top;
        do {
            top = context.openSpans.pop();
            if (!top.isFinished()) {
                top.finish();
                log(context, top);
            }
        } while (top != span && !context.openSpans.isEmpty());
    }

    private static void log(final TraceContext context, final TemnSpan span) {
        if (LOGGER.D().isDebugEnabled()) {
            LOGGER.D().debugLog(Logger.T, "Span {} of trace {} finished in {} ms, tags {}", span.getName(),
                    context == null ? span.getTags().get("traceId") : context.traceId, span.getDurationMillis(),
                    span.getTags());
        }
    }

    /** The trace of one thread: module, trace id and the stack of open spans. */
    private static final class TraceContext {
        private final String moduleName;
        private final String traceId;
        private final Deque<TemnSpan> openSpans = new ArrayDeque<>();

        private TraceContext(final String moduleName, final String traceId) {
            this.moduleName = moduleName;
            this.traceId = traceId;
        }
    }
}
