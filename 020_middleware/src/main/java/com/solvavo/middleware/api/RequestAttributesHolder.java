/*
 * Keeps per-request attributes as string-keyed objects in a HashMap; put and get always act on the
 * current map, and getAttribMap hands back that same map rather than a copy.
 */
package com.solvavo.middleware.api;

import java.util.HashMap;
import java.util.Map;

public class RequestAttributesHolder {

    private Map<String, Object> attribMap = new HashMap<>();

    public Map<String, Object> getAttribMap() {
        return attribMap;
    }
    
    /**
     * Replaces the backing map, so later put and get calls read and write the new map.
     */
    void setAttribMap(Map<String, Object> attribMap) {
        this.attribMap = attribMap;
    }

    public void put(String key, Object value) {
        attribMap.put(key, value);
    }

    public Object get(String key) {
        return attribMap.get(key);
    }
    
}
