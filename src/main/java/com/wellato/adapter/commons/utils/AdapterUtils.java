package com.wellato.adapter.commons.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import com.wellato.adapter.model.Context;

/**
 * Helpers for adapters and the code that drives them.
 */
public final class AdapterUtils {

    /** Context key of the values an adapter wants kept in the user's session. */
    public static final String INTERNAL_SESSION_DATA = "INTERNAL_SESSION_DATA";

    private AdapterUtils() {
    }

    /**
     * The values the adapter left in the context for the session (name to value); an empty map when
     * it left none.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getInternalSessionData(Context context) {
        Object data = context == null ? null : context.get(INTERNAL_SESSION_DATA);
        if (data instanceof Map) {
            return new LinkedHashMap<>((Map<String, Object>) data);
        }
        return new LinkedHashMap<>();
    }
}
