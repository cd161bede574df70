/*
 * Reads a binary field through the data adapter's binary adapter and returns the content either as
 * a raw stream or as base64 text. executeStep passes the inherited preparedResult with the context
 * and async handler, and the read BinaryField comes back through processResults. If the request's
 * "type" parameter is "bytes", or the service is marked response pass-through, the stream is
 * stored on the response and a Content-Range header is added. Otherwise the base64 content becomes
 * the data result param.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.BinaryContent;
import com.wellato.adapter.model.BinaryContextParamType;
import com.wellato.adapter.model.BinaryField;
import com.wellato.adapter.model.ByteRange;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.BufferedInputStream;
import java.util.HashMap;

class QueryBinaryOperand extends BinaryOperand {

    /**
     * Invoke the data adapter method to start executing the query.
     */
    @Override
    protected void executeStep() throws DataAdapterException {

        // The outcome is delivered asynchronously to processResults through
        // dataAdapterAsyncHandler.
        this.getDataAdapterData().getDataAdapter().getBinaryAdapter().read(preparedResult,
                this.getDataAdapterData().getContext(), dataAdapterAsyncHandler);
    }

    @Override
    protected void processResults(BinaryField dataAdapterResult) throws DataAdapterException {
        // A null field or null content leaves the result untouched and sets no header.
        if (dataAdapterResult != null && dataAdapterResult.getContent() != null) {
            BinaryContent content = dataAdapterResult.getContent();
            final String type = this.getDataAdapterData().getDataControllerRequest().getParameter("type");
            if ("bytes".equals(type)
                    || MiddlewareUtils.isResponsePassThrough(this.getDataAdapterData().getServiceMetadata().getService())) {
                // The stream is only wrapped here, not read; whoever reads the
                // "chunkedresults_json" attribute consumes it later.
                final BufferedInputStream bufferedInputStream = new BufferedInputStream(content.getStreamingContent());
                this.getDataAdapterData().getDataControllerResponse().setAttribute("chunkedresults_json", bufferedInputStream);
                sendContentRangeHeaderToDevice(dataAdapterResult);
            } else {
                // Base64 encoding lets the binary content be carried as a string param in the
                // Result.
                this.setResultParamString(MWConstants.BINARY_OPERAND_ATTRIBUTES.data.name(), content.getBase64Content());
            }
        }
    }

    /**
     * Builds "bytes start-end/total" from the served range. For example, start 0, end 499 and a
     * content length of 1000 give "bytes 0-499/1000", and a missing start gives "bytes -499/1000".
     * With no served range, no header is set.
     */
    public void sendContentRangeHeaderToDevice(BinaryField dataAdapterResult) {
        Object totalContentLengthObj = dataAdapterResult.getBinaryContext().get(BinaryContextParamType.CONTENT_LENGTH);
        Object byteRangeObj = dataAdapterResult.getBinaryContext().get(BinaryContextParamType.SERVED_BYTE_RANGE);
        ByteRange servedByteRange = (ByteRange) byteRangeObj;
        if (servedByteRange != null) {
            StringBuilder contentRespHeader = new StringBuilder();
            contentRespHeader.append("bytes ");
            if (servedByteRange.getStartPosition() != null) {
                contentRespHeader.append(servedByteRange.getStartPosition());
            }
            contentRespHeader.append("-");
            if (servedByteRange.getEndPosition() != null) {
                contentRespHeader.append(servedByteRange.getEndPosition());
            }
            contentRespHeader.append("/").append(totalContentLengthObj);
            HashMap<String, String> contentHeader = new HashMap<String, String>();
            contentHeader.put("Content-Range", contentRespHeader.toString());
            this.getDataAdapterData().getDataControllerResponse().setHeaders(contentHeader);
        }
    }

    /**
     * Intentionally empty: a read only consumes binary content and never builds it from field
     * values.
     */
    @Override
    protected void createBinaryContent(BinaryField binaryField, Object fieldValue) throws DataAdapterException {
    }

    @Override
    protected String getOperandName() {
        return "read binary";
    }

    @Override
    protected String getErrorCode() {
        return DataAdapterConnectorException.READ_BINARY_OPERATOR_ERROR;
    }

}
