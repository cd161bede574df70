/*
 * Exposes named processor settings as Attribute values, with lookup, replacement and iteration
 * over names.
 */
package com.solvavo.middleware.processor;

import java.util.Iterator;

public interface Configuration {
    Attribute getParameter(String attrName);
    void setParameter(String parameterName, Attribute parameterValue);
    Iterator<String> getParameterNames();
}
