/*
 * Keeps request attributes in one HashMap that put, get and getAttribMap all share; setAttribMap
 * swaps in the caller's map, so later puts write into it.
 */
package com.solvavo.middleware.api;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds the request attributes.
 */
public class RequestAttributesHolder {
    private Map<String, Object> attribMap;

    
	
	public RequestAttributesHolder() {
		super();
		attribMap = new HashMap<>();
	}

	public Map<String, Object> getAttribMap() {
		return attribMap;
	}

	void setAttribMap(Map<String, Object> requestAttribMap) {
		this.attribMap = requestAttribMap;
	}
	
    public void put(String key, Object val){
    	attribMap.put(key,val);
    }

    /**
     * The cast is unchecked, so a wrong type argument fails only at the caller's assignment.
     */
    public <T> T get(String key){
      return (T)attribMap.get(key);
    }
}
