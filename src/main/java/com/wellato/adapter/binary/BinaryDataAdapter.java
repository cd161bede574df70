package com.wellato.adapter.binary;

import java.util.Map;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.BinaryContent;
import com.wellato.adapter.model.BinaryField;
import com.wellato.adapter.model.Context;

/**
 * The operations of an adapter on binary fields (files, blobs). The field names the entity
 * (metadata), the binary field and the record (attributes); a read fills in its content and binary
 * context.
 */
public interface BinaryDataAdapter {

    /** Wraps a value (a stream, bytes or base64 text) as content of the given form. */
    BinaryContent createBinaryContent(Object value, BinaryContent.BINARY_CONTENT_TYPE contentType)
            throws DataAdapterException;

    /**
     * @param options backend specific options, may be null
     */
    void create(BinaryField binaryField, Context context, Map<String, Object> options, AsyncHandler<BinaryField> handler)
            throws DataAdapterException;

    void read(BinaryField binaryField, Context context, AsyncHandler<BinaryField> handler) throws DataAdapterException;

    /**
     * @param options backend specific options, may be null
     */
    void update(BinaryField binaryField, Context context, Map<String, Object> options, AsyncHandler<BinaryField> handler)
            throws DataAdapterException;

    void delete(BinaryField binaryField, Context context, AsyncHandler<BinaryField> handler) throws DataAdapterException;
}
