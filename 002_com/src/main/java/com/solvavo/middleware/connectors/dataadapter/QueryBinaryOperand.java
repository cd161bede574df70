/*
 * Reads a binary field through the adapter's binary adapter and delivers it in one of two ways. If
 * the response type is "file" or "bytes", or the service is marked pass-through, the content
 * stream goes onto the response attribute "chunkedresults_json" and headers for content type, file
 * name or byte range are sent. Otherwise the content is put into the result as a base64 string
 * param named by BinaryOperandAttributes.data.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.BinaryContent;
import com.wellato.adapter.model.BinaryContextParamType;
import com.wellato.adapter.model.BinaryField;
import com.wellato.adapter.model.ByteRange;
import com.solvavo.middleware.common.BinaryOperandAttributes;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.BufferedInputStream;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

class QueryBinaryOperand extends BinaryOperand {

    @Override
    protected void executeStep() throws DataAdapterException {
        getDataAdapterData().getDataAdapter().getBinaryAdapter().read(preparedResult, getDataAdapterData().getContext(),
                dataAdapterAsyncHandler);
    }

    @Override
    protected void processResults(BinaryField binaryField) throws DataAdapterException {
        // With a null field or null content nothing is written, and the result stays as it was.
        if (binaryField == null || binaryField.getContent() == null) {
            // No content returned by the data adapter
            return;
        }

        BinaryContent content = binaryField.getContent();
        String type = getBinaryResponseType();
        boolean isFile = "file".equals(type);
        boolean isBytes = "bytes".equals(type);

        // A pass-through service with a type other than "file" falls to the else branch below, so
        // it gets a Content-Range header, not Content-Disposition.
        if (isFile || isBytes
                || MiddlewareUtils.isResponsePassThrough(getDataAdapterData().getServiceMetadata().getService()) ) {
            // The stream is only wrapped and attached here; it is read later by whatever consumes
            // that response attribute.
            BufferedInputStream bufferedInputStream = new BufferedInputStream(content.getStreamingContent());
            getDataAdapterData().getDataControllerResponse().setAttribute("chunkedresults_json",
                    bufferedInputStream);
            // Content-Type is sent in every streaming case, before the file or range headers.
            sendContentTypeHeaderToDevice(binaryField);
            if (isFile) {
                sendFilePropHeadersToDevice(binaryField);
            } else {
                sendContentRangeHeaderToDevice(binaryField);
            }
        } else {
            setResultParamString(BinaryOperandAttributes.data.name(), content.getBase64Content());
        }
    }

    private void sendContentTypeHeaderToDevice(BinaryField binaryField) {
        String mimeType = (String) binaryField.getBinaryContext().get(BinaryContextParamType.MIMETYPE);
        // The header is only set when the context carries a non-blank MIME type.
        if (StringUtils.isNotBlank(mimeType)) {
            getDataAdapterData().getDataControllerResponse().getDeviceHeaders().put("Content-Type", mimeType);
        }
    }

    /**
     * With a served range of start 0, end 499 and a content length of 1234, the value is "bytes
     * 0-499/1234". A null start gives "bytes -499/1234", and with no served range no header is
     * set.
     */
    public void sendContentRangeHeaderToDevice(BinaryField binaryField) {
        // 0-499/1234
        Object contentLength = binaryField.getBinaryContext().get(BinaryContextParamType.CONTENT_LENGTH);

        Object byteRange = binaryField.getBinaryContext().get(BinaryContextParamType.SERVED_BYTE_RANGE);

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
            // The header goes through setHeaders as a one-entry map, unlike the other headers,
            // which are put into the device header map.
            getDataAdapterData().getDataControllerResponse().setHeaders(contentHeader);
        }
    }

    @Override
    protected void createBinaryContent(BinaryField binaryField, Object fieldValue,
            BinaryContent.BINARY_CONTENT_TYPE contentType) throws DataAdapterException {
        // This is intentionally a no-op implementation.
    }

    @Override
    protected String getOperandName() {
        return "read binary";
    }

    @Override
    protected int getOpstatusCode() {
        return Opstatus.DATA_ADAPTER_READ_BINARY_OPERATOR_ERROR.getCode();
    }

    private void sendFilePropHeadersToDevice(BinaryField binaryField) {
        String fileName = (String) binaryField.getBinaryContext().get(BinaryContextParamType.FILENAME);
        String headerKey = "Content-Disposition";
        // The file name is appended as it is: "report.pdf" gives "attachment;filename=report.pdf".
        String headerValue = "attachment;filename=" + fileName;
        getDataAdapterData().getDataControllerResponse().getDeviceHeaders().put(headerKey, headerValue);
    }
}
