package com.solvavo.middleware.request.builder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/**
 * The response records of one object in a bulk upload response, in the order they came.
 */
public class ResponseRecord {

    private String name;
    private final JsonArray records = new JsonArray();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addRecord(JsonElement record) {
        records.add(record);
    }

    public JsonArray getRecords() {
        return records;
    }
}
