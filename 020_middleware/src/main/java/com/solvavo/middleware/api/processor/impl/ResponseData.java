/*
 * Holds a response object of any type together with the character encoding used to turn it into
 * bytes or text.
 */
package com.solvavo.middleware.api.processor.impl;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;

public class ResponseData {

    private final Object response;
    private final String characterEncoding;

    public ResponseData(Object response) {
        this(response, StandardCharsets.UTF_8.name());
    }

    public ResponseData(Object response, String characterEncoding) {
        this.response = response;
        this.characterEncoding = characterEncoding;
    }

    public Object getResponse() {
        return response;
    }

    public String getCharacterEncoding() {
        // A null or blank encoding reads back as UTF-8, so passing null to the two-argument
        // constructor still yields a usable charset name.
        return StringUtils.isNotBlank(characterEncoding) ? characterEncoding : StandardCharsets.UTF_8.name();
    }

}
