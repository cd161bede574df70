/*
 * A mapper node that also exposes its metadata, JSON element and operation strategy.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.wellato.mapper.model.NodeElement;

public interface RowElement<T> extends NodeElement {
    T getMetadata();
    JsonElement getJsonElement();
    OperationStrategy getStrategy();
}
