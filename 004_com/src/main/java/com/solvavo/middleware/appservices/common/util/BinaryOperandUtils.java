/*
 * Turns an uploaded field value into an UploadFileContainer that holds the value and a content
 * type, so callers can tell a stream from inline base64 data.
 */
package com.solvavo.middleware.appservices.common.util;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.BinaryContent;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class BinaryOperandUtils {
    
    private static final Logger LOGGER = Logger.getLogger(BinaryOperandUtils.class);
    
    /**
     * An InputStream passes through marked STREAM. Otherwise the value's string form is looked up
     * as an uploaded file on the request; if one is found, the value is replaced by a stream over
     * that file and the file length is recorded as total bytes. When no file matches, the value is
     * kept unchanged and marked BASE_64. Total bytes are set only in the file case.
     */
    public static UploadFileContainer getUploadedFileDataField(Object fieldValue, DataAdapterData dataAdapterData) throws DataAdapterException {
        BinaryContent.BINARY_CONTENT_TYPE contentType = BinaryContent.BINARY_CONTENT_TYPE.BASE_64;
        UploadFileContainer uploadContainer = new UploadFileContainer();
        if (fieldValue instanceof InputStream) {
            contentType = BinaryContent.BINARY_CONTENT_TYPE.STREAM;
        } else {
            
            File uploadedFile = dataAdapterData.getDataControllerRequest().getUploadedFile(fieldValue.toString());
            if (uploadedFile != null) {
                try {
                    fieldValue = new FileInputStream(uploadedFile);
                    uploadContainer.setTotalBytes(uploadedFile.length());
                } catch (FileNotFoundException e) {
                    // A file that cannot be opened is logged by name and rethrown as
                    // DataAdapterException carrying only the original message.
                    LOGGER.E().errorLog(Logger.T, "Uploaded File Not Found {}", new Object[]{uploadedFile.getName()});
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
     * Private constructor, because the class offers only its static method.
     */
    private BinaryOperandUtils() {
        
    }
    
}
