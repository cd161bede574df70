/*
 * Runs the single prepared data-controller request asynchronously and turns its outcome into an
 * object-service response. The request and the first row come from the payload metadata built by
 * the parser, and the anonymous handler closes over them. On success it copies device headers to
 * the servlet response, rebuilds a Row from the chunked JSON result with the input row's metadata,
 * formats it and passes it to the caller's handler. Failures from the backend, and exceptions from
 * any step of that success path, reach the caller's onError.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.appservices.common.helper.DataFoundationWSHelper;
import com.solvavo.middleware.appservices.common.util.OnlineResponseFormatter;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerRequestRowImpl;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SingleRecordProcessingStrategy implements RequestProcessingStrategy {
    private static final Logger LOGGER = Logger.getLogger(SingleRecordProcessingStrategy.class);

    @Override
    public void process(final InputPayloadMetadata inputPayloadMetadata,
	    final AppServicesAsyncHandler<ObjectServiceResponseData> inputHandler) {
	LOGGER.debug( " Inside process()");
	DataControllerRequestRowImpl dcr = (DataControllerRequestRowImpl) inputPayloadMetadata.getDcr();
	final HttpServletRequest httpServletRequest = inputPayloadMetadata.getHttpServletRequest();
	final HttpServletResponse httpServletResponse = inputPayloadMetadata.getHttpServletResponse();
	List<Row> rowList = inputPayloadMetadata.getRowList();
	// Only the first row is used, and the list must not be empty or get(0) throws.
	final Row inputRow = rowList.get(0);
	final ObjectServiceResponseData objectServiceResponseData = new ObjectServiceResponseData();
	AsyncHandler asyncHandler = new AsyncHandler() {

	    @Override
	    public void onSuccess(DataControllerRequest dataControllerRequest, DataControllerResponse dataControllerResponse) {
		try {
		    MiddlewareUtils.addResponseHeaders(httpServletResponse, dataControllerResponse.getDeviceHeaders());
		    Object result = dataControllerResponse.getAttribute("chunkedresults_json");
		    // The result attribute must hold the JSON text of an object. If it is absent, toString
		    // throws and the catch below reports it through onError.
		    JsonObject responseJsonObject = new JsonParser().parse(result.toString()).getAsJsonObject();
		    Row responseRow = new Row(responseJsonObject);
		    // Reusing the request row's metadata gives the response row the same object name,
		    // operation and version that the request carried.
		    responseRow.setMetadata(inputRow.getMetadata());
		    String prepareJsonResponse = OnlineResponseFormatter.prepareJsonResponse(responseRow, dataControllerRequest);
		    objectServiceResponseData.setResponseStream(prepareJsonResponse);
		    inputHandler.onSuccess(httpServletRequest, httpServletResponse, objectServiceResponseData);
		} catch (Exception exception) {
		    LOGGER.error("Exception occured while processing the request ", exception);
		    inputHandler.onError(httpServletRequest, httpServletResponse, exception);
		}
	    }

	    @Override
	    public void onError(DataControllerRequest request, DataControllerResponse response,
		    MiddlewareException exception) {
		inputHandler.onError(httpServletRequest, httpServletResponse, exception);
	    }
	};
	DataFoundationWSHelper.executeRequest(dcr, httpServletResponse, asyncHandler);
    }

}
