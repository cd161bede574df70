/*
 * Backs Configuration with the map passed to the constructor, held by reference, so setParameter
 * writes into the caller's map and an absent parameter reads as null.
 */
package com.solvavo.middleware.processor.impl;

import com.solvavo.middleware.processor.Attribute;
import com.solvavo.middleware.processor.Configuration;

import java.util.Iterator;
import java.util.Map;

public class ConfigurationImpl implements Configuration {
    private final Map<String, Attribute> attributes;

    /**
     * The map is not copied; a null map makes every later call throw NullPointerException.
     */
    public ConfigurationImpl(Map<String, Attribute> attrs) {
        this.attributes = attrs;
    }

    @Override
    public Attribute getParameter(String attrName) {
        return attributes.get(attrName);
    }

    @Override
    public void setParameter(String parameterName, Attribute parameterValue) {
        attributes.put(parameterName, parameterValue);
    }

    @Override
    public Iterator<String> getParameterNames() {
        return attributes.keySet().iterator();
    }
}
