/*
 * Pairs a websocket session with its message, parsed once into JSON, and an optional user id; the
 * holder counts as authorized only when that id has text.
 */
package com.solvavo.middleware.api.events.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.websocket.Session;

import org.apache.commons.lang3.StringUtils;

public final class WebsocketsMessageDataHolder {
    
    private final Session session;

    private final JsonElement message;

    private final String userId;
    
    public WebsocketsMessageDataHolder(Session session, String message) {
        this(session, message, null);
    }

    public WebsocketsMessageDataHolder(Session session, String message, String userId) {
        // Parsing happens here, so a malformed message string fails at construction, not on later
        // reads.
        this(session, JsonParser.parseString(message), userId);
    }
    
    public WebsocketsMessageDataHolder(Session session, JsonElement message, String userId) {
        this.session = session;
        this.message = message;
        this.userId = userId;
    }

    public Session getSession() {
        return session;
    }

    public JsonObject getMessage() {
        // Throws if the parsed message is not a JSON object, such as an array.
        return message.getAsJsonObject();
    }

    public String getUserId() {
        return userId;
    }
    
    public boolean isAuthorized(){
        // A null, empty or whitespace-only id counts as unauthorized.
        return StringUtils.isNotBlank(getUserId());
    }
}
