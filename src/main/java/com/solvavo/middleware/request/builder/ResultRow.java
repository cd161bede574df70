package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.request.IResultRow;

/**
 * A service result whose data is one {@link Row} (the mapped response of an object service
 * operation) besides the usual result params; the row is written under "records" in JSON.
 */
public class ResultRow extends Result implements IResultRow {

    private static final long serialVersionUID = 1L;

    private transient Row row;

    public Row getRow() {
        return row;
    }

    public void setRow(Row row) {
        this.row = row;
    }

    /**
     * @return the JSON of the row, or JSON null when there is no row
     */
    @Override
    public JsonElement getJsonElement() {
        return row != null && row.getJsonElement() != null ? row.getJsonElement() : JsonNull.INSTANCE;
    }
}
