package com.solvavo.middleware.dataprovider.stub;

import com.github.vincentrussell.json.datagenerator.functions.Function;
import com.github.vincentrussell.json.datagenerator.functions.FunctionInvocation;

/**
 * Stub template function {{requestBody("name")}}: the value of an input param of the request;
 * empty when the request has no such param.
 */
@Function(name = "requestBody")
public class RequestBody {

    @FunctionInvocation
    public String requestBody(String paramName) {
        Object value = StubRequestContextHolder.getInputParams().get(paramName);
        return value != null ? String.valueOf(value) : "";
    }
}
