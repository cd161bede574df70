/*
 * Wraps an upload field value in an UploadFileContainer together with its binary content type. An
 * input stream passes through as STREAM. Any other value is used as the name of an uploaded file
 * on the request; when that file exists, it is opened as a stream.
 */
package com.solvavo.middleware.appservices.common.util;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.BinaryContent;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class BinaryOperandUtils {

    private static final Logger LOGGER = LogManager.getLogger(BinaryOperandUtils.class);

    public static UploadFileContainer getUploadedFileDataField(Object fieldValue, DataAdapterData dataAdapterData)
            throws DataAdapterException {

        // BASE_64 stays in force only when the value is neither a stream nor the name of an
        // uploaded file.
        BinaryContent.BINARY_CONTENT_TYPE contentType = BinaryContent.BINARY_CONTENT_TYPE.BASE_64;
        UploadFileContainer uploadContainer = new UploadFileContainer();
        if (fieldValue instanceof InputStream) {
            contentType = BinaryContent.BINARY_CONTENT_TYPE.STREAM;
        } else {
            // The lookup key is fieldValue.toString(), so a null fieldValue throws
            // NullPointerException here.
            File uploadedFile = dataAdapterData.getDataControllerRequest().getUploadedFile(fieldValue.toString());
            if (uploadedFile != null) {
                try {
                    // The opened stream replaces the original value and is handed to the container
                    // without being closed here.
                    fieldValue = new FileInputStream(uploadedFile);
                    // Total bytes are set only in the file case, never for a stream that was
                    // passed in.
                    uploadContainer.setTotalBytes(uploadedFile.length());
                } catch (FileNotFoundException e) {
                    LOGGER.error("Uploaded File Not Found {}", uploadedFile.getName());
                    // Only the exception message is carried into the DataAdapterException.
                    throw new DataAdapterException(e.getMessage());
                }
                contentType = BinaryContent.BINARY_CONTENT_TYPE.STREAM;
            }
        }
        uploadContainer.setFieldValue(fieldValue);
        uploadContainer.setContentType(contentType);
        return uploadContainer;
    }

    private BinaryOperandUtils() {};

}
