package com.wellato.adapter.reconfiguration;

import com.wellato.adapter.exception.DataAdapterException;

/**
 * Tells whether an adapter can be reconfigured per call, and reads such a reconfiguration.
 */
public interface RuntimeReconfigurationHandler {

    boolean supportsRuntimeReconfiguration();

    RuntimeReconfiguration fromJSON(String json) throws DataAdapterException;
}
