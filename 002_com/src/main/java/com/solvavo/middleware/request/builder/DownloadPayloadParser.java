/*
 * Turns an incoming download request into ObjectServiceRequestData. parse builds the request data
 * from the context's app metadata, reads the delta context from the JSON body or, when the body is
 * not a JSON object, from the query string, and checks that $batchsize is an integer. It then
 * either builds a DataControllerRequest for response passthrough or works out which objects to
 * download. The delta context must be stored before that list is built, because
 * getObjectsTobeDownloaded reads the "delta_context" param back from the request data.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.appservices.common.helper.DataFoundationWSHelper;
import com.solvavo.middleware.appservices.common.util.DeltaContextUtil;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.ObjectServicesException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.parser.RequestData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the Download payload parser class.
 *
 */
public class DownloadPayloadParser extends AbstractPayloadParser {

	private static final Logger LOGGER = LogManager.getLogger(DownloadPayloadParser.class);

	/**
	 * Parameterized Constructor 
	 * @param httpServletRequest is of type {@link HttpServletRequest}
	 * @param context is of type {@link RequestContext}
	 * @param httpServletResponse is of type {@link HttpServletResponse}
	 * @param totalPayload is of type {@link JsonElement}
	 * @param queryParams is of type {@link Map}
	 */
	public DownloadPayloadParser(HttpServletRequest httpServletRequest, RequestContext context,
								 HttpServletResponse httpServletResponse, JsonElement totalPayload, Map<String, String> queryParams) {
		super(httpServletRequest, context, httpServletResponse, totalPayload, queryParams);
	}

	/**
	 * Parses the download request and sets the values into {@link ObjectServiceRequestData}
	 * @return  {@link ObjectServiceRequestData}
	 */
	@Override
	public RequestData parse() throws AppRegistryException, MiddlewareException, Exception {

		LOGGER.debug(" Inside GetPayloadParser()");

		ObjectServiceRequestData objectServiceRequestData = new ObjectServiceRequestData(context.getAppMetadata());

		InputPayloadMetadata payloadMetadata = new InputPayloadMetadata();
		// The whole query-parameter map is kept as the JSON query params on the payload metadata.
		// The same payloadMetadata instance is later filled with the DCR or the download list.
		payloadMetadata.setJsonQueryParam(getQueryParams());

		// This must run before getObjectsTobeDownloaded, which reads the "delta_context" param
		// this step puts on the request data.
		setDeltaContextFromPayload(objectServiceRequestData);
		setParamsToObjectServiceRequestData(objectServiceRequestData, payloadMetadata);
		// The check runs only when $batchsize is present and non-empty. "50" passes, "abc" fails.
		// The parsed number is not kept here.
		if (StringUtils.isNotEmpty(getQueryParams().get("$batchsize"))) {
			validateThatBatchSizeIsNumber(getQueryParams().get("$batchsize"));
		}
		// In passthrough mode no download list is built, so the empty-list check below does not
		// apply.
		if (context.isResponsePassThrough()) {
			prepareDcrForResponsePassthrough(objectServiceRequestData, payloadMetadata);
		} else {
			List<String> objectsTobeDownloaded = getObjectsTobeDownloaded(objectServiceRequestData);
			// If neither an object-level id nor any object from PayloadParserUtil is found, the
			// request fails with OBJECT_SERVICES_NO_DOWNLOD_MODE_FOUND.
			if (objectsTobeDownloaded.size() <=0) {
				throw new ObjectServicesException(Opstatus.OBJECT_SERVICES_NO_DOWNLOD_MODE_FOUND);
			}
			payloadMetadata.setDownloadbleObjectList(objectsTobeDownloaded);
		}

		return objectServiceRequestData;
	}

	/**
	 * Integer.parseInt rejects non-numeric text and numbers outside the int range. For example,
	 * "3000000000" is rejected even though it is all digits. Every failure is rethrown with the
	 * offending value.
	 */
	private void validateThatBatchSizeIsNumber(String batchSize) throws ObjectServicesException {
		try {
			Integer.parseInt(batchSize);
		} catch (Exception e) {
			throw new ObjectServicesException(e,Opstatus.OBJECT_SERVICES_INVALID_BATCHSIZE_IN_URL,batchSize);
		}

	}

	private void prepareDcrForResponsePassthrough(ObjectServiceRequestData objectServiceRequestData,
												  InputPayloadMetadata payloadMetadata) throws IOException {
		// The servlet parameter map is copied into a new HashMap. The null check means a missing
		// map yields an empty one instead of a NullPointerException.
		Map<String, String[]> urlParams = new HashMap<String, String[]>();
		if (httpServletRequest.getParameterMap() != null) {
			urlParams.putAll(httpServletRequest.getParameterMap());
		}
		DataControllerRequest jsonDcr = DataFoundationWSHelper.createDcr(httpServletRequest, urlParams,
				objectServiceRequestData);
		payloadMetadata.setDCR(jsonDcr);

	}

	private void setDeltaContextFromPayload(ObjectServiceRequestData objectServiceRequestData) {
		// A JSON-object body takes precedence. The query param is read only when the body is null
		// or is not a JSON object.
		if(getTotalPayload()!=null && getTotalPayload().isJsonObject()) {
			// Delta context from payload.
			JsonObject rawJsonPayload = getTotalPayload().getAsJsonObject();
			if (rawJsonPayload.has("delta_context")) {
				JsonElement deltaContextJE = rawJsonPayload.get("delta_context");
				// A delta_context that is explicitly JSON null is ignored. A non-null value that
				// is not a JSON object makes Gson's getAsJsonObject throw an
				// IllegalStateException.
				if (!deltaContextJE.isJsonNull() ) {
					objectServiceRequestData.putParam("delta_context", rawJsonPayload.get("delta_context").getAsJsonObject());
				}
			}
		}
		else {
			String deltaContext =	getQueryParams().get("delta_context");
			if (StringUtils.isNotBlank(deltaContext)) {
				// The query value is parsed as JSON and must be an object. Blank or missing values
				// leave no delta_context param.
				objectServiceRequestData.putParam("delta_context",new JsonParser().parse(deltaContext).getAsJsonObject());
			}
		}
	}

	private List<String> getObjectsTobeDownloaded(ObjectServiceRequestData objectServiceRequestData) {
		List<String> objectsTobeDownloaded = new ArrayList<String>();
		ResponseDeltaContextDTO deltaContextObj = new DeltaContextUtil()
				.prepareDeltaContextObj((JsonObject) objectServiceRequestData.getParam("delta_context"));
		// For an object-level call the list holds exactly the context's object id. Otherwise
		// PayloadParserUtil fills it using the delta context and the offline flag.
		if (context.isObjectLevelCall()) {
			objectsTobeDownloaded.add(context.getObjectId());
		}else {
			boolean downloadMode=false;
			if(getQueryParams().get("offline")!=null){
				 // Boolean.parseBoolean returns true only for "true", ignoring case. "yes" or "1"
				 // give false, as does a missing param.
				 downloadMode=Boolean.parseBoolean(getQueryParams().get("offline").toString());
			}
			PayloadParserUtil.getObjectsToBeDownloaded(context.getAppMetadata(),deltaContextObj,downloadMode, objectsTobeDownloaded);
		}
		return objectsTobeDownloaded;
	}
	
	private void setParamsToObjectServiceRequestData(ObjectServiceRequestData objectServiceRequestData,
			InputPayloadMetadata payloadMetadata) {
		objectServiceRequestData.putCustomParam("objectID",context.getObjectId());
		objectServiceRequestData.putCustomParam("appID",context.getAppId());
		// isObjectServiceRequest is stored as the inverse of isObjectLevelCall.
		objectServiceRequestData.putCustomParam(RequestData.URL_PARAM_KEYS.isObjectServiceRequest.name(), !context.isObjectLevelCall());
		objectServiceRequestData.setQueryParamMap(getQueryParams());
		objectServiceRequestData.setAppVersion(context.getAppVersion());
		objectServiceRequestData.setHttpServletRequest(httpServletRequest);
		
		objectServiceRequestData.setHttpServletResponse(httpServletResponse);
		objectServiceRequestData.setInputPayloadMetadata(payloadMetadata);
		objectServiceRequestData.setAppId(context.getAppId());
		objectServiceRequestData.setServiceId(context.getServiceId());
		objectServiceRequestData.setMbaasGateWayWrapper(context.getGateWayWrapper());
	}

}
