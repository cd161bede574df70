/*
 * Maps a payload parser to its processing strategy, with a response pass-through context taking
 * precedence over the parser type.
 */
package com.solvavo.middleware.request.builder;

/**
 * Factory class which returns the instance of {@link RequestProcessingStrategy} depending on the 
 * {@link PayloadParser} instance
 *
 */
public class ProcessingStrategyFactory {

    public static RequestProcessingStrategy getProcessingStrategy(PayloadParser payloadParser, RequestContext context) {
        // Checked first, so pass-through wins even for a known parser; an unrecognised parser type
        // gives null.
        if(context.isResponsePassThrough()){
            return new PassthroughProcessingStrategy();
        } else if (payloadParser instanceof SingleRecordPayloadParser) {
            return new SingleRecordProcessingStrategy();
        } else if (payloadParser instanceof BulkUploadPayloadParser) {
            return new BulkUploadProcessingStrategy();
        } else if (payloadParser instanceof DownloadPayloadParser) {
            return new DownloadProcessingStrategy();
        }
        return null;
    }
}
