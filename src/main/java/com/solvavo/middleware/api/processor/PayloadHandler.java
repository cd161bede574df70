package com.solvavo.middleware.api.processor;

import com.google.gson.JsonElement;

import java.io.InputStream;
import java.util.function.BiFunction;

/**
 * Reads and replaces the payload of a request or response.
 */
public interface PayloadHandler {

    /**
     * @return the payload as JSON, or null when there is none or it is not JSON
     */
    JsonElement getPayloadAsJson();

    /**
     * Replaces the payload with the given JSON.
     */
    void updatePayloadAsJson(JsonElement updatedPayload);

    /**
     * Gives the payload stream and its encoding (UTF-8 when blank) to the function and makes its
     * result the new payload.
     *
     * @return the result of the function
     */
    <T> T processAndUpdatePayload(String encoding, BiFunction<InputStream, String, T> processingFunction);
}
