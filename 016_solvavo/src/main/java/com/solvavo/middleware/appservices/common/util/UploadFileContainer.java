/*
 * Mutable holder for one uploaded field: its raw value, its binary content type and its total size
 * in bytes. It does no validation, and all three fields stay null until set.
 */
package com.solvavo.middleware.appservices.common.util;

import com.wellato.adapter.model.BinaryContent;

public class UploadFileContainer {

    private Object fieldValue;
    private BinaryContent.BINARY_CONTENT_TYPE contentType;
    /**
     * Boxed Long, so null can mean the size was never set, as opposed to zero bytes.
     */
    private Long totalBytes;

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    public BinaryContent.BINARY_CONTENT_TYPE getContentType() {
        return contentType;
    }

    public void setContentType(BinaryContent.BINARY_CONTENT_TYPE contentType) {
        this.contentType = contentType;
    }

    public Long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(Long totalBytes) {
        this.totalBytes = totalBytes;
    }
}
