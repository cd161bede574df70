package com.wellato.adapter.model;

/**
 * Keys of the binary context of a {@link BinaryField}: facts about the content that the adapter
 * reports back with a read.
 */
public enum BinaryContextParamType {
    FILENAME,
    MIMETYPE,
    CONTENT_LENGTH,
    SERVED_BYTE_RANGE
}
