/*
 * Resolves an upload field value into a container holding the value and its content type. A value
 * that is already an InputStream is marked STREAM. Otherwise its string form is looked up as an
 * uploaded file on the request, and a found file is opened as a FileInputStream and marked STREAM.
 * Any other value is kept as it is and marked BASE_64.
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

    /**
     * Determines the uploaded file stream if available.
     */
    public static UploadFileContainer getUploadedFileDataField(Object fieldValue, DataAdapterData dataAdapterData) throws DataAdapterException {
        // BASE_64 covers values that are neither streams nor names of uploaded files.
        BinaryContent.BINARY_CONTENT_TYPE contentType = BinaryContent.BINARY_CONTENT_TYPE.BASE_64;
        UploadFileContainer uploadContainer = new UploadFileContainer();

        if (fieldValue instanceof InputStream) {
            contentType = BinaryContent.BINARY_CONTENT_TYPE.STREAM;
        }
        else {
            File uploadedFile;
            // A null fieldValue makes toString throw NullPointerException before any lookup.
            if ((uploadedFile = dataAdapterData.getDataControllerRequest().getUploadedFile(fieldValue.toString())) != null) {
                try {
                    // The stream opened here is passed to the caller through the container and is
                    // not closed in this method.
                    fieldValue = new FileInputStream(uploadedFile);
                }
                catch (FileNotFoundException e) {
                    LOGGER.error("Uploaded File Not Found {}", uploadedFile.getName());
                    // Only the exception message is carried into DataAdapterException, so the
                    // cause is lost to callers.
                    throw new DataAdapterException(e.getMessage());
                }
                contentType = BinaryContent.BINARY_CONTENT_TYPE.STREAM;
            }
        }

        uploadContainer.setFieldValue(fieldValue);
        uploadContainer.setContentType(contentType);

        return uploadContainer;
    }

    /**
     * The private constructor stops the static-only class from being instantiated.
     */
    private BinaryOperandUtils() {
    }
}
