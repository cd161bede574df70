/*
 * Wraps a mutable name-to-object map so a caller's attributes can travel as a single request
 * attribute, as ServiceRequest does.
 */
package com.solvavo.middleware.api;

import java.util.HashMap;
import java.util.Map;

public class RequestAttributesHolder {
    private Map<String, Object> attribMap = new HashMap<String, Object>();

    public Map<String, Object> getAttribMap() {
        return attribMap;
    }

    public void setAttribMap(Map<String, Object> attribMap) {
        this.attribMap = attribMap;
    }

}
