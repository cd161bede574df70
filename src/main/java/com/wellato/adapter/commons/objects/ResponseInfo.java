package com.wellato.adapter.commons.objects;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What an adapter adds to the response of a call besides the records: extra top level attributes
 * (name to text value). An adapter puts it into the context under "RESPONSE_INFO".
 */
public class ResponseInfo {

    private final Map<String, String> additionalAttributes = new LinkedHashMap<>();

    public void addAdditionalAttribute(String name, String value) {
        additionalAttributes.put(name, value);
    }

    /** The extra attributes in the order they were added (live map). */
    public Map<String, String> getAdditionalAttributes() {
        return additionalAttributes;
    }
}
