package com.solvavo.middleware.dataprovider;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.wellato.adapter.event.EventDetail;

/**
 * An event detail made of one named text value, e.g. the payload sent to a backend or the body it
 * returned.
 */
public class SimpleEventDetail implements EventDetail {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public SimpleEventDetail(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public JsonElement toJson() {
        JsonObject json = new JsonObject();
        if (value != null) {
            json.addProperty(name, value);
        } else {
            json.add(name, JsonNull.INSTANCE);
        }
        return json;
    }
}
