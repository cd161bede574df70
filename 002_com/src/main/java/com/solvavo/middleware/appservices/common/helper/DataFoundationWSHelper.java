package com.solvavo.middleware.appservices.common.helper;

import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.appservices.servlet.AppServicesServlet;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.impl.DataControllerRequestHttpImpl;
import com.solvavo.middleware.controller.impl.DataControllerRequestJSONImpl;
import com.solvavo.middleware.controller.impl.DataControllerRequestRowImpl;
import com.solvavo.middleware.mapper.RowNodeCreator;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.request.builder.AbstractRowProcessingStratergy;
import com.solvavo.middleware.request.builder.CUDRowProcessingStratergy;
import com.solvavo.middleware.request.builder.GetRowProcessingStratergy;
import com.solvavo.middleware.request.builder.InputPayloadMetadata;
import com.solvavo.middleware.request.builder.Row;
import com.solvavo.middleware.request.builder.RowMetadata;
import com.solvavo.middleware.request.builder.RowProcessingStrategy;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.RequestUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * 
 * This is utility class used by services to process the incoming request.
 * This class internally invokes class which behave like network call and process
 * the request.
 */
public final class DataFoundationWSHelper {
	private static final Logger LOGGER = LogManager.getLogger(DataFoundationWSHelper.class);
	
	/*
	 * Async Handler used to handle response of process request generated in service layer.
	 */
    private static final DFWSAsyncHandler ASYNC_HANDLER = new DFWSAsyncHandler();
   
    /*
     * Async Handler used for process request generated in request builder framework(metadata processing).
     */
    private static final DFWSExecuteRequestAsyncHandler EXECUTE_REQ_ASYNC_HANDLER = new DFWSExecuteRequestAsyncHandler();
    
	/*
	 * Async Handler used for process request generated in service layer.
	 */
    private static final DFWSDownloadAsyncHandler DOWNLOAD_ASYNC_HANDLER = new DFWSDownloadAsyncHandler();
    
    /**
     * This method sets a handler on dcr to process the row based data.
     * @param staratergy
     * @param objectMetaData
     * @param dcr
     */
 	public static void setMapperCallbackHandler(RowProcessingStrategy staratergy, ObjectMetadata objectMetaData, DataControllerRequest dcr) {
 		RowMetadata rowMetaData=new RowMetadata(objectMetaData, objectMetaData.getName());
		RowNodeCreator rowNodeCreator = new RowNodeCreator(rowMetaData, staratergy);
		dcr.setAttribute("RowNodeCreator", rowNodeCreator);
}
    /**
     * This method is used by service request processing. Creates data controller request and process the request by handing over to data processor.
     * @param request
     * @param requestData
     * @param response
     * @param objectMetaData
     * @param urlParams
     * @param parentContext
     */
    public static void executeDownload(HttpServletRequest request, RequestData requestData, HttpServletResponse response, ObjectMetadata objectMetaData, Map<String,String[]> urlParams, Context parentContext) {
	      // Any exception raised while building the request or handing it to the data controller
	      // is reported through the parent context's handler, so the caller always gets an error
	      // response rather than a thrown exception.
	      try {
		      DataControllerRequest jsonDcr = createDcr(request, urlParams, requestData);
		      // Offline objects get a GET row strategy on top of the one createDcr already set;
		      // this later call overwrites the "RowNodeCreator" attribute.
		      if(objectMetaData.isOffline()) {
		    	   setMapperCallbackHandler(new GetRowProcessingStratergy(),objectMetaData,jsonDcr);
		      }
		      Context context = new Context();
		      context.put("parentContext", parentContext);	      
		      context.put("request", request);
		      context.put("response", response);
		      // The download handler is passed as the parent context's handler, and executeRequest
		      // wraps it again with its own handler, so the response travels through two handlers.
		      context.put("handler", DOWNLOAD_ASYNC_HANDLER);
		      executeRequest(jsonDcr, response, requestData, context);
	      }catch (Exception e) {	    	 
	    	  LOGGER.error("Exception occurred while invoking get request",e);
	    	  // The handler is taken from the parent context, not from the local context built
	    	  // below, because the failure may happen before that context exists.
	    	  AppServicesAsyncHandler<Object> handler=(AppServicesAsyncHandler)parentContext.getHandler();  
		      handler.onError(request,response,e, parentContext); 
	    	}

    }
    /**
     * This method process the data request, given by application processor.
     * With dcr created process it by the mbaas data controller, and return the request to the handler provided in context
     * context pass to mbaas controller are to make the call thread safe.
     * @param dataControllerRequest
     * @param response
     * @param requestData
     * @param parentContext
     */
    public static void executeRequest(DataControllerRequest dataControllerRequest, HttpServletResponse response, RequestData requestData, Context parentContext) {
    	// A fresh Context is built per call so that concurrent requests sharing the static
    	// handlers keep their own request, response and parent context.
    	DataController controller =   AppServicesServlet.getDataController(); 
    	Context context = new Context();
    	context.put("parentContext", parentContext);
    	context.put("requestData", requestData);
    	context.put("response", response);
    	context.put("dataControllerRequest", dataControllerRequest);
    	context.put("handler", EXECUTE_REQ_ASYNC_HANDLER);
    	controller.processDataRequest(dataControllerRequest, context);
    }
    
    /**
     * Create the dcr with required information and pass to dcr to mbaas for precessing the call.
     * @param request
     * @param urlParams
     * @param requestData
     * @return
     * @throws IOException
     */
    public static DataControllerRequest createDcr(HttpServletRequest request, Map<String, String[]> urlParams, RequestData requestData) throws IOException {
        DataControllerRequest dcr;
        String objectServiceName = requestData.getAppId();
        String objectId = requestData.getObjectId();
        String serviceId = requestData.getServiceId();
        boolean requestPassThrough=requestData.getRequestPassThrough();
        String channel=request.getParameter("channel");
        // In pass-through mode the raw request body stream is forwarded as is, and no JSON
        // payload, query params or URL params are copied onto the request.
        if(requestPassThrough)
        {
        dcr = new DataControllerRequestHttpImpl(request,null);
        dcr.setAttribute("passThruHttpEntity", request.getInputStream());
        } else {
	        // Assumes the "jsondata" param holds a JsonObject; any other type fails with a
	        // ClassCastException here.
	        JsonObject payload = (JsonObject) requestData.getParam("jsondata");
	        dcr = new DataControllerRequestJSONImpl(payload, request);
	        dcr.setAttribute("appregistry_Cache", requestData.getAppMetadata().getAppCache());
	        Map<String, String> queryParamMap = requestData.getQueryParamMap();
	        dcr.setAttribute("queryparams", queryParamMap);
	        // The same query param map is stored under both "queryparams" and "kqueryparams".
	        dcr.setAttribute("kqueryparams", queryParamMap);
	        Set<String> keys = urlParams.keySet();
	        for(String key: keys) {
	        	// Only the first value of each multi-valued URL param is kept; a key mapped to an
	        	// empty array throws ArrayIndexOutOfBoundsException.
	        	dcr.addRequestParam_(key, urlParams.get(key)[0]);
	        }
        }

        dcr.setAttribute("tenantBean", request.getAttribute("tenantBean"));
        dcr.setAttribute("cacheDirector", RequestUtils.getAttribute(request, "cacheDirector"));
        dcr.setAttribute("metricsBean", request.getAttribute("metricsBean"));
        dcr.setAttribute("gatewaywrapperobject", requestData.getMbaasGateWayWrapper());
        
        
        dcr.addRequestParam_("objectID", objectId);
        dcr.addRequestParam_("appID", objectServiceName);
        dcr.addRequestParam_("serviceID", serviceId);
        // Always sets the default row strategy; callers such as executeDownload may replace it
        // afterwards.
        setMapperCallbackHandler(new AbstractRowProcessingStratergy(), requestData.getObjectMetadata(), dcr);
        // A missing or blank "channel" parameter defaults to "rc", so the param is always present.
        dcr.addRequestParam_("channel",((channel!=null) && (!channel.trim().isEmpty()))?channel:"rc");
        dcr.getHeaderMap().put("X-Kony-API-Version", requestData.getAppVersion().getVersion());
        return dcr;
    }
    
    /**
     * Create the dcr with required information and pass to dcr to mbaas for precessing the call.
     * @param payload
     * @param row
     * @return
     */
    public static DataControllerRequest createDcr(InputPayloadMetadata payload, Row row) {
    	RowProcessingStrategy staratergy;
        HttpServletRequest request = payload.getHttpServletRequest();
    	DataControllerRequestRowImpl dcr = new DataControllerRequestRowImpl(row,request);
        String channel=request.getParameter("channel");
        
        dcr.setAttribute("tenantBean", request.getAttribute("tenantBean"));
        dcr.setAttribute("cacheDirector", RequestUtils.getAttribute(request, "cacheDirector"));
        dcr.setAttribute("queryparams", payload.getQueryParamMap());
        dcr.addRequestParam_("channel",((channel!=null) && (!channel.trim().isEmpty()))?channel:"rc");
        dcr.getHeaderMap().put("X-Kony-API-Version", row.getMetadata().getAppVersion().getVersion());  
		// Offline objects use the create/update/delete row strategy, and all other objects use the
		// default one.
		if (row.getMetadata().getObjectMetadata().isOffline()) {
			staratergy = new CUDRowProcessingStratergy();
		}else {
			staratergy=new AbstractRowProcessingStratergy();
		}
		setMapperCallbackHandler(staratergy, row.getMetadata().getObjectMetadata(),dcr);
		dcr.setAttribute("appregistry_Cache", payload.getRequestData().getAppMetadata().getAppCache());
		dcr.setAttribute("gatewaywrapperobject", payload.getRequestData().getMbaasGateWayWrapper());
		dcr.setAttribute("metricsBean", request.getAttribute("metricsBean"));
        return dcr;
    }
    
    /**
     * This method process the data request, given by service processor.
     * With dcr created process it by the mbaas data controller, and return the request to the handler provided in context
     * context pass to mbaas controller are to make the call thread safe.
     * @param dataControllerRequest
     * @param response
     * @param parentContext
     */
    public static void executeRequest(DataControllerRequest dataControllerRequest, HttpServletResponse response, Context parentContext) {
    	DataController dataController =   AppServicesServlet.getDataController(); 
    	Context context = new Context();
    	context.put("parentContext", parentContext);
    	context.put("dataControllerRequest", dataControllerRequest);
    	context.put("response", response);
    	context.put("handler", ASYNC_HANDLER);
    	dataController.processDataRequest(dataControllerRequest, context);
    }
    
    /**
     * Private constructor, since the class only holds static helpers.
     */
    private DataFoundationWSHelper(){
    	
    }
    
}
