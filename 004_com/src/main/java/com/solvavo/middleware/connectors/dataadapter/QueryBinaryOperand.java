/*
 * Reads binary content through the adapter's binary adapter and returns it to the device in one of
 * two forms. When the response type is "file" or "bytes", or the service is pass-through, the
 * content stream is put on the response with headers. Otherwise the content is returned as a
 * base64 string param. The prepared result given to read is inherited from BinaryOperand.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.BinaryContent;
import com.wellato.adapter.model.BinaryContextParamType;
import com.wellato.adapter.model.BinaryField;
import com.wellato.adapter.model.ByteRange;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.common.BinaryOperandAttributes;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.utilities.ServiceUtils;
import com.temenos.tracer.TemnSpan;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

class QueryBinaryOperand extends BinaryOperand {

    @Override
    protected void executeStep() throws DataAdapterException {
		Optional<TemnSpan> span = Tracer.createSpan(getClass(), "executeStep");
        try {
            getDataAdapterData().getDataAdapter().getBinaryAdapter().read(getPreparedResult(), getDataAdapterData().getContext(), getDataAdapterAsyncHandler());
        } finally {
            Tracer.stopSpan(span);
		}
    }

    @Override
    protected void processResults(BinaryField binaryField) throws DataAdapterException {
		Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "executeStep");
        try {
            // With no field or no content, the result is left as it is and no error is raised.
            if (binaryField == null || binaryField.getContent() == null) {
                return;
            }
            BinaryContent content = binaryField.getContent();
            String type = getBinaryResponseType();
            boolean isFile = "file".equals(type);
            boolean isBytes = "bytes".equals(type);
            // In this branch, "file" responses get Content-Disposition, and bytes or pass-through
            // responses get Content-Range instead.
            if (isFile || isBytes ||
                    ServiceUtils.isResponsePassThrough(getDataAdapterData().getServiceMetadata().getService())) {
                InputStream inputStream;
                BufferedInputStream bufferedInputStream;
                // The stream is not read here; it is wrapped in a buffer and set on the response
                // under "chunkedresults_json".
                inputStream = content.getStreamingContent();
                bufferedInputStream = new BufferedInputStream(inputStream);
                getDataAdapterData().getDataControllerResponse().setAttribute(
                        "chunkedresults_json", bufferedInputStream);
                sendContentTypeHeaderToDevice(binaryField);
                if (isFile) {
                    sendFilePropHeadersToDevice(binaryField);
                } else {
                    sendContentRangeHeaderToDevice(binaryField);
                }
            } else {
                setResultParamString(BinaryOperandAttributes.data.name(), content.getBase64Content());
            }
        } finally {
            Tracer.stopSpan(span);
		}
    }

    /**
     * Content-Type is set only when the binary context holds a non-blank mime type.
     */
    private void sendContentTypeHeaderToDevice(BinaryField binaryField){
        String mimeType = (String) binaryField.getBinaryContext().get(BinaryContextParamType.MIMETYPE);
        if(StringUtils.isNotBlank(mimeType)) {
            getDataAdapterData().getDataControllerResponse().getDeviceHeaders().put("Content-Type", mimeType);
        }
    }

    /**
     * Builds "bytes start-end/length" from the served range, leaving a side empty when its
     * position is null. Start 0, end 99 and length 1000 give "bytes 0-99/1000", and a null end
     * gives "bytes 0-/1000". No header is set when no served range is present.
     */
    public void sendContentRangeHeaderToDevice(BinaryField dataAdapterResult) {
        StringBuilder contentRespHeader = null;
        Object contentLength = dataAdapterResult.getBinaryContext().get(BinaryContextParamType.CONTENT_LENGTH);
        Object byteRange = dataAdapterResult.getBinaryContext().get(BinaryContextParamType.SERVED_BYTE_RANGE);
        ByteRange servedRange = (ByteRange) byteRange;
        if (servedRange != null) {
            contentRespHeader = new StringBuilder().append("bytes ");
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
     * Left empty, so this operand creates no binary content from a field value.
     */
    @Override
    protected void createBinaryContent(BinaryField binaryField, Object fieldValue, BinaryContent.BINARY_CONTENT_TYPE contentType) throws DataAdapterException {
    }

    @Override
    protected String getOperandName() {
        return "read binary";
    }

    @Override
    protected int getOpstatusCode() {
        return Opstatus.DATA_ADAPTER_READ_BINARY_OPERATOR_ERROR.getCode();
    }

    /**
     * The value is the prefix followed by the file name from the binary context, so report.pdf
     * gives "attachment;filename=report.pdf".
     */
    private void sendFilePropHeadersToDevice(BinaryField binaryField){
        final String HEADER_KEY = "Content-Disposition";
        final String HEADER_VALUE_PREFIX = "attachment;filename=";
        String fileName = (String) binaryField.getBinaryContext().get(BinaryContextParamType.FILENAME);
        String headerKey = HEADER_KEY;
        String headerValue = HEADER_VALUE_PREFIX+fileName;
        getDataAdapterData().getDataControllerResponse().getDeviceHeaders().put(headerKey,headerValue);
    }

}
