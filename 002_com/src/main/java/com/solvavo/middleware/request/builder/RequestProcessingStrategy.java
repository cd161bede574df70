package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;

/**
 * Interface to process the incoming request.
 *
 */
public interface RequestProcessingStrategy {

    /**
     * Processes the parsed payload and delivers the result through the handler.
     */
    void process(InputPayloadMetadata metadata, AppServicesAsyncHandler<ObjectServiceResponseData> handler);
}
