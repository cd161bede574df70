package com.wellato.adapter.metadata;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.Metadata;

/**
 * Reads and writes the metadata of an adapter (entity or service metadata) as JSON.
 */
public interface MetadataFormatter {

    Metadata fromJSON(String json) throws DataAdapterException;

    String toJSON(Metadata metadata) throws DataAdapterException;
}
