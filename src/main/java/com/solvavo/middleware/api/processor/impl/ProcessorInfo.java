package com.solvavo.middleware.api.processor.impl;

/**
 * The custom request and response processors configured for an object operation: comma separated
 * class names and the jar module they are loaded from.
 */
public class ProcessorInfo {

    private final String requestProcessorName;
    private final String responseProcessorName;
    private final String jarModule;

    public ProcessorInfo(String requestProcessorName, String responseProcessorName, String jarModule) {
        this.requestProcessorName = requestProcessorName;
        this.responseProcessorName = responseProcessorName;
        this.jarModule = jarModule;
    }

    public String getRequestProcessorName() {
        return requestProcessorName;
    }

    public String getResponseProcessorName() {
        return responseProcessorName;
    }

    public String getJarModule() {
        return jarModule;
    }

    @Override
    public String toString() {
        return "ProcessorInfo[request=" + requestProcessorName + ", response=" + responseProcessorName
                + ", jarModule=" + jarModule + "]";
    }
}
