package com.solvavo.middleware.tracer;

import com.solvavo.middleware.appservices.custom.processors.exception.FabricCustomCodeException;

/**
 * Lets custom code add its own named spans to the request trace of one component class: spans
 * nest in the order they are started and must be stopped by name; endTracer closes what is
 * still open.
 */
public interface MiddlewareTracer {

    void startTrace(String spanName) throws FabricCustomCodeException;

    void stopTrace(String spanName) throws FabricCustomCodeException;

    void endTracer() throws FabricCustomCodeException;
}
