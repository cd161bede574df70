package com.solvavo.middleware.api.processor;

import com.solvavo.middleware.api.processor.impl.ResponseData;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Holds the response produced by the middleware until it is written to the client.
 */
public interface StreamWriter {

    /**
     * Stages the response to be written later.
     */
    void setMiddlewareResponse(ResponseData responseData);

    void write(OutputStream outStream);

    void write(PrintWriter writer);
}
