package com.solvavo.middleware.processors;

import java.util.HashMap;
import java.util.Map;

import com.solvavo.middleware.api.processor.impl.ProcessorInfo;

/**
 * The request and response processors configured for the operations of one app version, keyed
 * "objectId:operationId" (e.g. "Account:get").
 */
public class ServiceProcessorInfo {

    private final Map<String, ProcessorInfo> processorInfoByOperation = new HashMap<>();

    public void addProcessorInfo(String objectIdVerb, ProcessorInfo processorInfo) {
        processorInfoByOperation.put(objectIdVerb, processorInfo);
    }

    /** The processors of the operation, or null when none is configured. */
    public ProcessorInfo getProcessorInfo(String objectIdVerb) {
        return processorInfoByOperation.get(objectIdVerb);
    }
}
