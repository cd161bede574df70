package com.solvavo.middleware.request;

import com.google.gson.JsonElement;

/**
 * A service result that carries its data as one JSON row or row list (object services), written
 * under "records" when the result is converted to JSON.
 */
public interface IResultRow {

    JsonElement getJsonElement();
}
