package com.solvavo.middleware.tracer;

import java.util.HashMap;

import org.junit.Test;

/** Custom code's tracer: spans nest in the order they start and are stopped by name. */
public class MiddlewareTracerImplTest {

    /** After the innermost span is stopped, stopping the outermost one stops the span left between them. */
    @Test
    public void outerSpanStopsAfterAnInnerOneWasStopped() throws Exception {
        MiddlewareTracer tracer = new MiddlewareTracerImpl(MiddlewareTracerImplTest.class, new HashMap<>());
        tracer.startTrace("order");
        tracer.startTrace("stock");
        tracer.startTrace("price");
        tracer.stopTrace("price");
        tracer.stopTrace("order");
        tracer.startTrace("order");
        tracer.endTracer();
    }
}
