/*
 * Holds the middleware response as a ResponseData and lets custom code read it as JSON, replace
 * it, or transform it before it is written to a stream or a writer. The stored object may be an
 * HTTP entity, stream, string or JSON tree, and TypeParser converts it on demand into the form
 * each method needs. setMiddlewareResponse must be called before either write method; until then
 * getPayloadAsJson and processAndUpdatePayload return null.
 */
package com.solvavo.middleware.api.processor.impl;

import com.google.gson.JsonElement;
import com.solvavo.middleware.api.TypeParser;
import com.solvavo.middleware.api.processor.PayloadHandler;
import com.solvavo.middleware.api.processor.StreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.function.BiFunction;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ResponsePayloadHandlerImpl implements PayloadHandler, StreamWriter {
    
    private static final Logger LOGGER = Logger.getLogger(ResponsePayloadHandlerImpl.class);
    private ResponseData responseData;
    
    
    @Override
    public JsonElement getPayloadAsJson() {
        if (responseData != null) {
            LOGGER.debug("Getting the payload as Json.");
            return TypeParser.anyToJsonParser().apply(responseData.getResponse(), responseData.getCharacterEncoding());
        }
        return null;
    }
    
    @Override
    public void updatePayloadAsJson(JsonElement updatedResponse) {
        // Keeps the encoding of the previous response if there is one, otherwise UTF-8.
        String characterEncoding = responseData != null ? responseData.getCharacterEncoding() : StandardCharsets.UTF_8.name();
        responseData = new ResponseData(updatedResponse, characterEncoding);
    }
    
    @Override
    public <T> T processAndUpdatePayload(String encoding, BiFunction<InputStream, String, T> conversionFunction) {
        T result = null;
        if (responseData != null) {
            LOGGER.debug("Processing the custom BiFunction.");
            String finalEncoding = StringUtils.isNotBlank(encoding) ? encoding : StandardCharsets.UTF_8.name();
            // The stored response is converted to a stream first, so the function always receives
            // a stream whatever form was stored.
            InputStream responseAsStream = TypeParser.getStreamParser().apply(responseData.getResponse(), finalEncoding);
            
            result = conversionFunction.apply(responseAsStream, finalEncoding);
            // The result must be a BufferedHttpEntity, InputStream, String or JsonElement, or
            // getStreamParser throws. It is stored as a stream, while the caller gets back the
            // unconverted result.
            InputStream finalResult = TypeParser.getStreamParser().apply(result, finalEncoding);
            // Stores the encoding exactly as passed; a blank one still reads back as UTF-8 through
            // ResponseData.
            responseData = new ResponseData(finalResult, encoding);
        }
        return result;
    }
    
    @Override
    public void write(OutputStream outStream) {
        // Copies the whole stream; a copy failure is only logged, so the output may be partial.
        InputStream result = TypeParser.getStreamParser().apply(responseData.getResponse(), responseData.getCharacterEncoding());
        try {
            IOUtils.copy(result, outStream);
        }
        catch (IOException e) {
            LOGGER.error("Exception while writing to output stream", e);
        }
        finally {
            // Closed even after a failure. When the stored response is itself a stream, that same
            // stream is closed here after one write.
            IOUtils.closeQuietly(result);
        }
    }
    
    @Override
    public void setMiddlewareResponse(ResponseData responseWriter) {
        this.responseData = responseWriter;
    }
    
    @Override
    public void write(PrintWriter writer) {
        // Converts the response to text in its stored encoding; a stream response is read to its
        // end here.
        String stringResponse = TypeParser.anyToStringParser().apply(responseData.getResponse(), responseData.getCharacterEncoding());
        writer.write(stringResponse);
    }
    
}
