/*
 * Gives custom code read and replace access to the incoming request body, with the parsed
 * InputData cached in the shared RequestPayload. Reads go through processInputPayload, which
 * returns the cached value when it is non-null and otherwise parses the request and stores the
 * result. Both update methods replace the cache with a new InputData holding a single "jsondata"
 * unit, so any other units, such as file parts, are dropped.
 */
package com.solvavo.middleware.api.processor.impl;

import com.google.gson.JsonElement;
import com.solvavo.middleware.api.TypeParser;
import com.solvavo.middleware.api.processor.PayloadHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RequestPayloadHandlerImpl implements PayloadHandler {
    
    private static final Logger LOGGER = Logger.getLogger(RequestPayloadHandlerImpl.class);
    private RequestPayload requestPayload;
    private HttpServletRequest request;
    
    public RequestPayloadHandlerImpl(HttpServletRequest request, RequestPayload requestPayload) {
        this.request = request;
        this.requestPayload = requestPayload;
    }
    
    @Override
    public JsonElement getPayloadAsJson() {
        return getInputPayload().getPayloadAsJson();
    }
    
    @Override
    public void updatePayloadAsJson(JsonElement updatedPayload) {
        // The unit is tagged JsonElement so the cast in getTypedPayload succeeds; a null payload
        // is stored as is and later reads return null.
        PayloadUnit jsonPayloadUnit = new PayloadUnit("jsondata", updatedPayload, JsonElement.class);
        InputData inputPayload = new InputData();
        inputPayload.addPayloadUnit("jsondata", jsonPayloadUnit);
        requestPayload.setInputPayload(inputPayload);
    }
    
    @Override
    public <T> T processAndUpdatePayload(String encoding, BiFunction<InputStream, String, T> processingFunction) {
        T result = null;
        try {
            // A null or blank encoding falls back to UTF-8; for example " " becomes "UTF-8".
            String finalEncoding = StringUtils.isNotBlank(encoding) ? encoding : StandardCharsets.UTF_8.name();
            // The function receives the raw servlet input stream, not the cached InputData.
            result = processingFunction.apply(request.getInputStream(), finalEncoding);
            // The unit's type is the result's runtime class, so a later
            // getTypedPayload("jsondata") casts back to that same class.
            PayloadUnit jsonPayloadUnit = new PayloadUnit("jsondata", result, result.getClass());
            InputData inputPayload = new InputData();
            inputPayload.addPayloadUnit("jsondata", jsonPayloadUnit);
            requestPayload.setInputPayload(inputPayload);
        }
        catch (IOException e) {
            // On an I/O failure the cache is left untouched and null is returned.
            LOGGER.error("IOException while reading stream", e);
        }
        return result;
    }
    
    public InputData getInputPayload() {
        // Passing TypeParser's default file-item converter selects the BiFunction overload below,
        // not the Function one.
        return processInputPayload(TypeParser.fileItemToPayloadUnitParser());
    }
    
    /**
     * Lets custom code replace the whole request-to-InputData parsing; the function is applied
     * only while nothing is cached.
     */
    public InputData processInputPayload(
            Function<HttpServletRequest, InputData> payloadProcessingFunction) {
        if (requestPayload.getInputPayload() != null) {
            LOGGER.debug("Returning the already prepared payload.");
            return requestPayload.getInputPayload();
        }
        LOGGER.debug("Executing custom function provided from custom code.");
        InputData finalPayload = payloadProcessingFunction.apply(request);
        requestPayload.setInputPayload(finalPayload);
        return finalPayload;
    }
    
    /**
     * Keeps the default request parsing but lets the caller decide how each FileItem becomes a
     * PayloadUnit.
     */
    public InputData processInputPayload(BiFunction<FileItem, HttpServletRequest, PayloadUnit> fileItemToPayloadUnitFunction) {
        if (requestPayload.getInputPayload() != null) {
            LOGGER.debug("Returning the already prepared payload.");
            return requestPayload.getInputPayload();
        }
        InputData inputData = TypeParser.httpRequestToInputDataParser(fileItemToPayloadUnitFunction).apply(request);
        requestPayload.setInputPayload(inputData);
        return inputData;
    }
}
