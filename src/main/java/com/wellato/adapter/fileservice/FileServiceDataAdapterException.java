package com.wellato.adapter.fileservice;

import com.wellato.adapter.exception.DataAdapterException;

/**
 * Failure of a file service operation (upload, download, list, rename, delete) with the HTTP status
 * the file service servlet answers with.
 */
public class FileServiceDataAdapterException extends DataAdapterException {

    private static final long serialVersionUID = 1L;

    public FileServiceDataAdapterException(String message, int httpStatusCode) {
        super(message, null, httpStatusCode, 0);
    }

    public FileServiceDataAdapterException(String message, Throwable cause, int httpStatusCode) {
        super(message, cause, httpStatusCode, 0);
    }
}
