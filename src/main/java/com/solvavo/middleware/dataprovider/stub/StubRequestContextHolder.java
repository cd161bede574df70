package com.solvavo.middleware.dataprovider.stub;

import java.util.Collections;
import java.util.Map;

/**
 * Headers and input params of the request whose stub response is being generated, bound to the
 * current thread so the stub template functions can read them. Cleared with {@link #removeAll()}
 * after each generation.
 */
public final class StubRequestContextHolder {

    private static final ThreadLocal<Map<String, String>> HEADERS = new ThreadLocal<>();
    private static final ThreadLocal<Map<String, Object>> INPUT_PARAMS = new ThreadLocal<>();

    public static void setHeaders(Map<String, String> headers) {
        HEADERS.set(headers);
    }

    /**
     * @return the headers of the current request; empty when none are set
     */
    public static Map<String, String> getHeaders() {
        Map<String, String> headers = HEADERS.get();
        return headers != null ? headers : Collections.<String, String>emptyMap();
    }

    public static void setInputParams(Map<String, Object> inputParams) {
        INPUT_PARAMS.set(inputParams);
    }

    /**
     * @return the input params of the current request; empty when none are set
     */
    public static Map<String, Object> getInputParams() {
        Map<String, Object> inputParams = INPUT_PARAMS.get();
        return inputParams != null ? inputParams : Collections.<String, Object>emptyMap();
    }

    public static void removeAll() {
        HEADERS.remove();
        INPUT_PARAMS.remove();
    }

    private StubRequestContextHolder() {
    }
}
