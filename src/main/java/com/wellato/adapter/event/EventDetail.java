package com.wellato.adapter.event;

import java.io.Serializable;

import com.google.gson.JsonElement;

/**
 * One piece of data attached to a {@link DataAdapterEvent} (a request, a response, a mapper node...),
 * given to observers as JSON.
 */
public interface EventDetail extends Serializable {

    JsonElement toJson();
}
