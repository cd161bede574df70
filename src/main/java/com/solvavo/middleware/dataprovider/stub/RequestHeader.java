package com.solvavo.middleware.dataprovider.stub;

import com.github.vincentrussell.json.datagenerator.functions.Function;
import com.github.vincentrussell.json.datagenerator.functions.FunctionInvocation;

import java.util.Map;

/**
 * Stub template function {{requestHeader("name")}}: the value of a header of the request, looked
 * up without regard to case; empty when the request has no such header.
 */
@Function(name = "requestHeader")
public class RequestHeader {

    @FunctionInvocation
    public String requestHeader(String headerName) {
        Map<String, String> headers = StubRequestContextHolder.getHeaders();
        String value = headers.get(headerName);
        if (value == null && headerName != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (headerName.equalsIgnoreCase(entry.getKey())) {
                    value = entry.getValue();
                    break;
                }
            }
        }
        return value != null ? value : "";
    }
}
