package com.solvavo.middleware.request.builder;

import com.wellato.adapter.model.Context;

/**
 * Interface to process the incoming request.
 *
 */
public interface RequestProcessingStrategy {

    /**
     * Processes the parsed payload and delivers the result through the handler held in the
     * parent context.
     */
    void process(InputPayloadMetadata metadata, Context parentContext);
}
