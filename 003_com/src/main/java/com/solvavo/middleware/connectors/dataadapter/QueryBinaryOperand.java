/*
 * Reads binary content through the adapter's binary adapter and returns it to the caller in one of
 * two ways. It is placed inline as a base64 param, or streamed through the response with
 * Content-Type plus either Content-Disposition or Content-Range headers. The requested response
 * type ("file" or "bytes") and whether the service is pass-through choose the path.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.BinaryContent;
import com.wellato.adapter.model.BinaryContextParamType;
import com.wellato.adapter.model.BinaryField;
import com.wellato.adapter.model.ByteRange;
import com.solvavo.middleware.common.BinaryOperandAttributes;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.utilities.ServiceUtils;

import java.io.BufferedInputStream;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

class QueryBinaryOperand extends BinaryOperand {

    @Override
    protected void executeStep() throws DataAdapterException {
        getDataAdapterData().getDataAdapter().getBinaryAdapter().read(getPreparedResult(),
                getDataAdapterData().getContext(), getDataAdapterAsyncHandler());
    }

    @Override
    protected void processResults(BinaryField binaryField) throws DataAdapterException {
        // With no field or no content, the result is left unchanged and no headers are sent.
        if (binaryField != null && binaryField.getContent() != null) {
            BinaryContent content = binaryField.getContent();
            String type = getBinaryResponseType();
            boolean isFile = "file".equals(type);
            boolean isBytes = "bytes".equals(type);

            // Inline base64 is used only when the type is neither "file" nor "bytes" and the
            // service is not pass-through; for example, a null type on a normal service yields the
            // data param.
            if (!isFile && !isBytes && !ServiceUtils.isResponsePassThrough(getDataAdapterData().getServiceMetadata().getService())) {
                setResultParamString(BinaryOperandAttributes.data.name(), content.getBase64Content());
            } else {
                // The stream is stored under the chunkedresults_json attribute. A pass-through
                // service whose type is neither "file" nor "bytes" also lands here and gets the
                // Content-Range branch.
                BufferedInputStream bufferedInputStream = new BufferedInputStream(content.getStreamingContent());
                getDataAdapterData().getDataControllerResponse().setAttribute("chunkedresults_json", bufferedInputStream);

                sendContentTypeHeaderToDevice(binaryField);
                if (isFile) {
                    sendFilePropHeadersToDevice(binaryField);
                } else {
                    sendContentRangeHeaderToDevice(binaryField);
                }
            }
        }

    }

    /**
     * Content-Type is sent only when the binary context holds a non-blank MIME type.
     */
    private void sendContentTypeHeaderToDevice(BinaryField binaryField) {
        String mimeType = (String) binaryField.getBinaryContext().get(BinaryContextParamType.MIMETYPE);
        if (StringUtils.isNotBlank(mimeType)) {
            getDataAdapterData().getDataControllerResponse().getDeviceHeaders().put("Content-Type", mimeType);
        }
    }

    /**
     * Builds "bytes start-end/length" from the served range, e.g. start 0, end 499, length 1000
     * gives "bytes 0-499/1000"; a missing end gives "bytes 500-/1000". No header is set when there
     * is no served range. Unlike the other headers, this one goes through setHeaders with a new
     * single-entry map rather than into the device headers.
     */
    public void sendContentRangeHeaderToDevice(BinaryField dataAdapterResult) {
        Object contentLength = dataAdapterResult.getBinaryContext().get(BinaryContextParamType.CONTENT_LENGTH);
        Object byteRange = dataAdapterResult.getBinaryContext().get(BinaryContextParamType.SERVED_BYTE_RANGE);

        ByteRange servedRange = (ByteRange) byteRange;
        if (servedRange != null) {

            StringBuilder contentRespHeader = new StringBuilder("bytes ");

            if (servedRange.getStartPosition() != null) {
                contentRespHeader.append(servedRange.getStartPosition());
            }

            contentRespHeader.append("-");

            if (servedRange.getEndPosition() != null) {
                contentRespHeader.append(servedRange.getEndPosition());
            }

            contentRespHeader.append("/").append(contentLength);

            HashMap<String, String> contentHeader = new HashMap<>();
            contentHeader.put("Content-Range", contentRespHeader.toString());

            getDataAdapterData().getDataControllerResponse().setHeaders(contentHeader);

        }
    }

    /**
     * Reading creates no binary content, so this hook does nothing.
     */
    @Override
    protected void createBinaryContent(BinaryField binaryField, Object fieldValue,
            BinaryContent.BINARY_CONTENT_TYPE contentType) throws DataAdapterException {
        // not required for read binary
    }

    @Override
    protected String getOperandName() {
        return "read binary";
    }

    @Override
    protected int getOpstatusCode() {
        return Opstatus.DATA_ADAPTER_READ_BINARY_OPERATOR_ERROR.getCode();
    }

    /* send File name prop headers to device */
    private void sendFilePropHeadersToDevice(BinaryField binaryField) {
        // The header value is "attachment;filename=" followed by the context's FILENAME as is,
        // e.g. attachment;filename=report.pdf.
        String fileName = (String) binaryField.getBinaryContext().get(BinaryContextParamType.FILENAME);
        String headerKey = "Content-Disposition";
        String headerValue = "attachment;filename=" + fileName;
        getDataAdapterData().getDataControllerResponse().getDeviceHeaders().put(headerKey, headerValue);
    }

}
