package com.wellato.adapter.annotations.binary;

import java.io.InputStream;

/**
 * Binary content passed to or returned by an adapter operation: the stream, the name of the binary
 * field it belongs to and the original file name (when it was uploaded as a file).
 */
public class BinaryData {

    private final InputStream inputStream;
    private String name;
    private String originalFileName;

    public BinaryData(InputStream inputStream) {
        this(inputStream, null, null);
    }

    public BinaryData(InputStream inputStream, String name, String originalFileName) {
        this.inputStream = inputStream;
        this.name = name;
        this.originalFileName = originalFileName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /** The name of the binary field. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }
}
