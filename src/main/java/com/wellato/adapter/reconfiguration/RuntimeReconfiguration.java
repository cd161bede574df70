package com.wellato.adapter.reconfiguration;

import java.util.Map;

import com.wellato.adapter.model.Context;

/**
 * Settings that change how an adapter behaves for one call.
 */
public interface RuntimeReconfiguration {

    /**
     * Puts the settings into the context of the call.
     *
     * @param values values for placeholders in the settings (may be empty)
     */
    void loadIntoContext(Context context, Map<String, Object> values);
}
