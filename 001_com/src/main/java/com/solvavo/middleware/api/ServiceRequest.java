/*
 * Runs a backend service call for calling code. It builds a DataControllerRequest from the
 * configured input, header and cookie values and sends it through the DataController singleton.
 * The JSON and passthrough entry points share invokeService, which dispatches via
 * processDataRequest and reads the response attribute chunkedresults_json. The Result entry point
 * instead runs the ServiceDelegator processor and reads the request attribute results. When an
 * outer request was supplied with setDcrRequest, a failure is also written back onto it as an
 * error result before the exception is rethrown.
 */
package com.solvavo.middleware.api;

import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerRequestFactory;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerResponseImpl;
import com.solvavo.middleware.convertions.ResultToJSON;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.processor.Processor;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * * <p>
 * * <b>Title:</b> ServiceRequest Class<br>
 * * <b>Description:</b> 
   * This class is used to invoke json, pass thru or spring bean service.
 **/
public class ServiceRequest {

    /**
     * Request attribute key under which invokeService stores the RequestAttributesHolder that
     * carries attributesMap.
     */
    public static final String REQUEST_ATTRIBUTES_HOLDER = "requestAttributesHolder";


    /**
     * Request parameters. ServiceRequestBuilder puts appID, serviceID and channel here, and
     * invokeServiceAndGetResult reads appID and serviceID back out.
     */
    private Map<String, Object> inputMap = new HashMap<String, Object>();
    private Map<String, Object> headerMap = new HashMap<String, Object>();
    private Map<String, Object> attributesMap = new HashMap<String, Object>();
    /**
     * Copied from the outer request at the start of invokeService and read by createDCR. It is
     * null when there is no outer request or invokeService has not run yet.
     */
    private Map<String, Cookie> cookies;

    /**
     * Optional outer request: the clone source for Result calls and the place errors are written
     * back to.
     */
    private DataControllerRequest dcrReq;
    private DataControllerResponse dcrRes;
    private String operation;

    public Map<String, Object> getInputMap() {
        return inputMap;
    }

    public void setInputMap(Map<String, Object> inputMap) {
        this.inputMap = inputMap;
    }

    public Map<String, Object> getHeaderMap() {
        return headerMap;
    }

    public void setHeaderMap(Map<String, Object> headerMap) {
        this.headerMap = headerMap;
    }

    public Map<String, Object> getAttributesMap() {
        return attributesMap;
    }

    public void setAttributesMap(Map<String, Object> attributesMap) {
        this.attributesMap = attributesMap;
    }

    public DataControllerRequest getDCRequest() {
        return dcrReq;
    }

    public void setDcrRequest(DataControllerRequest dcrReq) {
        this.dcrReq = dcrReq;
    }

    public DataControllerResponse getDcrResponse() {
        return dcrRes;
    }

    public void setDcrRes(DataControllerResponse dcrRes) {
        this.dcrRes = dcrRes;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * Invokes JSON integration with the configured input parameters and returns the response JSON as string.
     *
     * @return JSON response
     * @throws Exception
     */
    public String invokeServiceAndGetJson() throws Exception {
        // The generic return resolves to String here, so any other attribute type fails with
        // ClassCastException at this call.
        return invokeService(false);
    }

    /**
     * Invokes passthrough integration with the configured input parameters and returns the HTTP response entity.
     *
     * @return HTTP response entity
     * @throws Exception
     */
    public BufferedHttpEntity invokePassThroughServiceAndGetEntity() throws Exception {
        // Same dispatch as the JSON path, but the attribute is cast to BufferedHttpEntity and
        // errors are not written back to the outer request.
        return invokeService(true);
    }

    /**
     * Invoke Spring Bean Services.
     * 
     * @return Result
     * @throws MiddlewareException
     */
    public Result invokeServiceAndGetResult() throws MiddlewareException {
        // Cloning leaves the outer request untouched. Without one, a fresh request is built from
        // the maps, with cookies from whatever an earlier invokeService call stored.
        DataControllerRequest dataControllerRequest = getDCRequest() != null ? getDCRequest().clone() : createDCR();
        DataControllerResponse dataControllerResponse = new DataControllerResponseImpl();
        // appID, serviceID and the API version header are copied explicitly so they are present
        // even on a cloned request.
        dataControllerRequest.addRequestParam_("appID", (String) getInputMap().get("appID"));
        dataControllerRequest.addRequestParam_("serviceID", (String) getInputMap().get("serviceID"));
        dataControllerRequest.getHeaderMap().put("X-Kony-API-Version", getHeaderMap().get("X-Kony-API-Version"));
        DataController dc = DataController.InstanceManager.getInstance();
        try {
            Processor processor = dc.getProcessor("ServiceDelegator");
            processor.execute(dataControllerRequest, dataControllerResponse);
        } catch (ProcessorException | ControllerInitializationException e) {
            if (getDCRequest() != null) {
                Result result = handleException(dataControllerRequest, dataControllerResponse, e);
                getDCRequest().setAttribute("results", result);
            }
            throw e;
        }
        // Reads the Result the processor left in the request's results attribute; the value is
        // null if none was set.
        return (Result) dataControllerRequest.getAttribute("results");
    }

    /**
     * This method invokes the Integration service with the configured input parameters and returns the relevant service
     * response.
     *
     * @param isPassthrough
     * @return type T determines if it is a response or a String
     * @throws MiddlewareException
     */
    private <T> T invokeService(Boolean isPassthrough) throws MiddlewareException {
        // Cookies must be captured before createDCR runs, because createDCR reads them from this
        // field.
        setCookies(getDCRequest() != null ? getDCRequest().getCookies() : null);
        DataControllerRequest dataControllerRequest = createDCR();
        RequestAttributesHolder attributesHolder = new RequestAttributesHolder();
        attributesHolder.setAttribMap(getAttributesMap());
        // The holder shares the attributesMap instance itself, so entries in it are visible to the
        // processing code through this attribute.
        dataControllerRequest.setAttribute(REQUEST_ATTRIBUTES_HOLDER, attributesHolder);
        DataController dc = DataController.InstanceManager.getInstance();
        // A default response exists so that handleException and ResultToJSON have one to use if
        // processDataRequest throws before returning.
        DataControllerResponse dataControllerResponse = new DataControllerResponseImpl();
        try {
            dataControllerResponse = dc.processDataRequest(dataControllerRequest);
        } catch (ControllerInitializationException | ControllerException e) {
            // Passthrough failures are only rethrown. JSON failures also leave the converted error
            // JSON on the outer request under chunkedresults_json.
            if (!isPassthrough && (getDCRequest() != null)) {
                Result result = handleException(dataControllerRequest, dataControllerResponse, e);
                getDCRequest().setAttribute("chunkedresults_json", ResultToJSON.convert(result, dataControllerResponse));
            }
            throw e;
        }

        // Unchecked cast: the caller's declared type decides what the attribute must be, String
        // for JSON and BufferedHttpEntity for passthrough.
        return (T) dataControllerResponse.getAttribute("chunkedresults_json");
    }

    private Map<String, Cookie> getCookies() {
        return this.cookies;
    }

    private void setCookies(Map<String, Cookie> cookies) {
        this.cookies = cookies;
    }

    private Result handleException(DataControllerRequest dataControllerRequest,
            DataControllerResponse dataControllerResponse, MiddlewareException e) {

        // Prefers a Result stored under ResultOnException, so error attributes are added beside
        // any data it already holds; otherwise it starts from an empty Result.
        Result result = (Result) (dataControllerRequest.getAttribute("ResultOnException") != null
                ? dataControllerRequest.getAttribute("ResultOnException") : new Result());
        ExceptionUtil.addErrorAttributes(result, e);

        return result;
    }


    /**
     * Builds a new request from the current input and header maps and the stored cookies, passing
     * null as the third argument.
     */
    private DataControllerRequest createDCR() {
        DataControllerRequest dataControllerRequest = DataControllerRequestFactory.newInstance(getInputMap(),
                getHeaderMap(), null, this.getCookies());
        return dataControllerRequest;
    }

}
