/*
 * Routes servlet requests for data-service records and metadata to the code that handles them.
 * Each record method splits the request path info, rejects it unless it yields exactly two parts
 * (service and object), and builds an SFLoggingContext from the service part and the id returned
 * by AfnServletUtil.getXKonyRequestId. It then hands the request to DataFoundationWSHelper and
 * returns that call's string unchanged. The metadata method accepts one or two parts, queries the
 * local metadata DAO, and wraps the serialized ResponseDto under a "Metadata" key. The methods
 * share no state except the logger, so they can be called in any order.
 */
package com.wellato.foundation.common.helper;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.wellato.foundation.common.dataaccess.dto.ResponseDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;
import com.wellato.foundation.common.dataaccess.exception.DataAccessException;
import com.wellato.foundation.common.dataaccess.exception.DataAccessExceptionCode;
import com.wellato.foundation.common.factory.LocalMetadataDaoFactory;
import com.wellato.foundation.common.model.SFLoggingContext;
import com.wellato.foundation.common.util.AfnServletUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.PathSegment;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Holds only static methods and a static logger, so callers never create an instance.
 */
public class AfnServletHelper {

	private static final Logger logger = Logger
			.getLogger(AfnServletHelper.class);

	/**
	 * Unlike the other handlers, GET keeps the path as JAX-RS PathSegment objects, so getPath() on
	 * the first segment gives the service name without matrix parameters.
	 */
	public static String performDoGet(HttpServletRequest request,
			HttpServletResponse response) throws DataAccessException,
			ServletException, IOException {
		Map<String, String[]> urlParams = request.getParameterMap();
		String pathInfo = request.getPathInfo();
		List<PathSegment> pathSegments = AfnServletUtil.getPathSegmentsFromPathInfo(pathInfo);
		// Service and object parts pass; a path with one part or three parts fails here, before
		// any record access.
		if (pathSegments.size() != 2) {// serviceName/objectName should be there in the URL
			logger.error("Error occured in performDoGet, invalid pathparams");	
			throw new DataAccessException(DataAccessExceptionCode.CD_INVALID_PATHPARAMS, DataAccessExceptionCode.MSG_INVALID_PATHPARAMS, null);			
		}
		// The request id comes first and the service name second here, while the PUT, POST and
		// DELETE handlers pass the service name first.
		SFLoggingContext sfLoggingContext = new SFLoggingContext(AfnServletUtil.getXKonyRequestId(request), pathSegments.get(0).getPath());
		return DataFoundationWSHelper.getRecord(request, response,
				pathSegments, urlParams, sfLoggingContext);
	}

	/**
	 * The caller parses the JSON body; it goes to updateRecord together with the two path parts.
	 */
	public static String performDoPut(JSONObject jsonObject,
			HttpServletRequest request, HttpServletResponse response)
			throws JSONException, JsonParseException, JsonMappingException,
			IOException, ServletException, DataAccessException {
		String[] pathParts = AfnServletUtil.getPathParamsFromPathInfo(request.getPathInfo());
		if (pathParts.length != 2) {
			logger.error("Error occured in performDoPut, invalid pathparams");
			throw new DataAccessException(DataAccessExceptionCode.CD_INVALID_PATHPARAMS, DataAccessExceptionCode.MSG_INVALID_PATHPARAMS, "");
		}
		SFLoggingContext sfLoggingContext = new SFLoggingContext(pathParts[0], AfnServletUtil.getXKonyRequestId(request));
		return DataFoundationWSHelper.updateRecord(request, response,
				pathParts, jsonObject, sfLoggingContext);

	}

	/**
	 * Same checks and context as PUT, but the record is created through createRecord.
	 */
	public static String performDoPost(JSONObject jsonObject,
			HttpServletRequest request, HttpServletResponse response)
			throws JSONException, JsonParseException, JsonMappingException,
			IOException, ServletException, DataAccessException {
		String[] pathParts = AfnServletUtil.getPathParamsFromPathInfo(request.getPathInfo());
		if(pathParts.length != 2) {
			logger.error("Error occured in performDoPost, invalid pathparams");
			throw new DataAccessException(DataAccessExceptionCode.CD_INVALID_PATHPARAMS, DataAccessExceptionCode.MSG_INVALID_PATHPARAMS, "");
		}		
		SFLoggingContext sfLoggingContext = new SFLoggingContext(pathParts[0], AfnServletUtil.getXKonyRequestId(request));
		return DataFoundationWSHelper.createRecord(request, response,
				pathParts, jsonObject, sfLoggingContext);
	}

	/**
	 * DELETE has no body, so the query parameters are the only request data passed on.
	 */
	public static String performDoDelete(HttpServletRequest request,
			HttpServletResponse response) throws IOException, DataAccessException {
		Map<String, String[]> urlParams = request.getParameterMap();
		String[] pathParts = AfnServletUtil.getPathParamsFromPathInfo(request.getPathInfo());
		
		if (pathParts.length != 2) { // serviceName/objectName should be there in the URL			
			logger.error("Error occured in performDoDelete, invalid pathparams");
			throw new DataAccessException(DataAccessExceptionCode.CD_INVALID_PATHPARAMS, DataAccessExceptionCode.MSG_INVALID_PATHPARAMS, "");
		}
		SFLoggingContext sfLoggingContext = new SFLoggingContext(pathParts[0], AfnServletUtil.getXKonyRequestId(request));
		return DataFoundationWSHelper.deleteRecord(request, response,
				pathParts, urlParams, sfLoggingContext);
	}

	public static String performGetMetdata(HttpServletRequest request,
			HttpServletResponse response) throws DataAccessException, IOException {
		request.getParameterMap();
		// The content type is set before the path is checked.
		response.setContentType("text/html");
		String[] pathParts = AfnServletUtil.getPathParamsFromPathInfo(request.getPathInfo());		
		// Only an empty path is rejected; a path with three or more parts passes this check,
		// matches neither branch below and returns the empty string.
		if (pathParts.length == 0) {
			logger.error("Error occured in performGetMetdata, invalid pathparams");
			throw new DataAccessException(DataAccessExceptionCode.CD_OBJECT_SERVICE_NAME_EXPECTED, DataAccessExceptionCode.MSG_OBJECT_SERVICE_NAME_EXPECTED, null);
		}
		SFLoggingContext sfLoggingContext = new SFLoggingContext(pathParts[0], AfnServletUtil.getXKonyRequestId(request));
		String metadata = "";
		ResponseDto responseDto = new ResponseDto();
		// Two parts request the fields of one object, stored as the single table of the response.
		if (pathParts.length == 2) {
			TableDto tableDto = LocalMetadataDaoFactory.getLocalMetadataDao().getLocalMetaDataObjectFields(pathParts[0], pathParts[1], sfLoggingContext);
			responseDto.setTable(tableDto);
			// The DTO is serialized with net.sf.json and then wrapped, giving text of the form
			// {"Metadata":{...}}.
			metadata = "{\"Metadata\":"+ net.sf.json.JSONObject.fromObject(responseDto)+ "}";
		} else if (pathParts.length == 1) {
			List<TableDto> tableDtos = LocalMetadataDaoFactory.getLocalMetadataDao().getLocalMetaData(pathParts[0]);
			responseDto.setTables(tableDtos);
			metadata = "{\"Metadata\":"+ net.sf.json.JSONObject.fromObject(responseDto)+ "}";
		}
		return metadata;
	}

}
