package com.solvavo.middleware.api.processor;

/**
 * The rest of the request processing that a custom processor hands the request on to. A processor
 * that does not call {@link #execute()} stops the request.
 */
public interface FabricRequestChain {

    /**
     * Runs the next step of the chain.
     */
    void execute();
}
