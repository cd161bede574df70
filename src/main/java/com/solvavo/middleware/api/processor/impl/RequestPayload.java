package com.solvavo.middleware.api.processor.impl;

/**
 * The parsed request payload of one request, shared by the request processors; null until the
 * payload is parsed or replaced.
 */
public class RequestPayload {

    private InputData inputPayload;

    public InputData getInputPayload() {
        return inputPayload;
    }

    public void setInputPayload(InputData inputPayload) {
        this.inputPayload = inputPayload;
    }
}
