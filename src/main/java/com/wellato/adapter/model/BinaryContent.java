package com.wellato.adapter.model;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

import com.wellato.adapter.exception.DataAdapterException;

/**
 * The content of a binary field, held either as base64 text or as a stream. Either form can be read
 * back; a stream is consumed when it is turned into base64.
 */
public class BinaryContent {

    /** How the content is held (and how a caller wants it back). */
    public enum BINARY_CONTENT_TYPE {
        BASE_64,
        STREAM
    }

    private final BINARY_CONTENT_TYPE contentType;
    private String base64Content;
    private InputStream streamingContent;

    private BinaryContent(BINARY_CONTENT_TYPE contentType) {
        this.contentType = contentType;
    }

    public static BinaryContent fromBase64(String base64) {
        BinaryContent content = new BinaryContent(BINARY_CONTENT_TYPE.BASE_64);
        content.base64Content = base64;
        return content;
    }

    public static BinaryContent fromStream(InputStream stream) {
        BinaryContent content = new BinaryContent(BINARY_CONTENT_TYPE.STREAM);
        content.streamingContent = stream;
        return content;
    }

    public static BinaryContent fromBytes(byte[] bytes) {
        return fromStream(new ByteArrayInputStream(bytes == null ? new byte[0] : bytes));
    }

    /**
     * Builds the content from a value of the given type: a stream (or bytes) for STREAM, base64 text
     * (or bytes) for BASE_64.
     */
    public static BinaryContent create(Object value, BINARY_CONTENT_TYPE type) throws DataAdapterException {
        if (value == null) {
            return null;
        }
        if (value instanceof InputStream) {
            return fromStream((InputStream) value);
        }
        if (value instanceof byte[]) {
            return type == BINARY_CONTENT_TYPE.BASE_64
                    ? fromBase64(Base64.getEncoder().encodeToString((byte[]) value))
                    : fromBytes((byte[]) value);
        }
        if (type == BINARY_CONTENT_TYPE.STREAM) {
            throw new DataAdapterException("Stream content expected but got " + value.getClass().getName());
        }
        return fromBase64(value.toString());
    }

    public BINARY_CONTENT_TYPE getContentType() {
        return contentType;
    }

    /** The content as base64 text; a stream content is read to the end (and closed) for this. */
    public synchronized String getBase64Content() throws DataAdapterException {
        if (base64Content == null && streamingContent != null) {
            try (InputStream in = streamingContent) {
                base64Content = Base64.getEncoder().encodeToString(IOUtils.toByteArray(in));
            } catch (IOException e) {
                throw new DataAdapterException("Failed to read binary content", e);
            } finally {
                streamingContent = null;
            }
        }
        return base64Content;
    }

    /** The content as a stream; base64 content is decoded for this. */
    public synchronized InputStream getStreamingContent() throws DataAdapterException {
        if (streamingContent != null) {
            return streamingContent;
        }
        if (base64Content == null) {
            return null;
        }
        try {
            return new ByteArrayInputStream(Base64.getDecoder().decode(base64Content.trim()));
        } catch (IllegalArgumentException e) {
            throw new DataAdapterException("Binary content is not valid base64", e);
        }
    }
}
