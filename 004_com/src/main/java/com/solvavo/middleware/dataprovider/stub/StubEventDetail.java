/*
 * Holds one key and one string value, and turns them into a JSON object with a single property
 * when the event detail is serialized.
 */
package com.solvavo.middleware.dataprovider.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.adapter.event.EventDetail;

/**
 * 
 *  Stub Payload
 *
 */
class StubEventDetail implements EventDetail {

    private static final long serialVersionUID = 1L;
    private final String key;
    private final String data;

    StubEventDetail(String key, String data) {
        this.key = key;
        this.data = data;
    }

    @Override
    public JsonElement toJson() {
        JsonObject obj = new JsonObject();
        // For example, key "id" and data "7" give {"id":"7"}, while null data gives a JSON null.
        obj.addProperty(key, data);
        return obj;
    }
}
