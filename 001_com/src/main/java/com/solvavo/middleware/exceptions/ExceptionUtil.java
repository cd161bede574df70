/*
 * Builds error payloads as Result objects and writes error responses to servlet responses. Error
 * details (errmsg, opstatus, httpStatusCode, mfcode, mferrmsg, requestid) are added as params,
 * turned into JSON through ResultToJSON, and written through the response writer. For gateway
 * failures it adds "X-Kony-MFCode" and "X-Kony-RequestId" headers before any body is written. The
 * class keeps no state, and every method is static.
 */
package com.solvavo.middleware.exceptions;

import com.google.gson.JsonObject;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerResponseImpl;
import com.solvavo.middleware.convertions.ResultToJSON;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONException;

public final class ExceptionUtil {

	private static final Logger LOGGER = Logger.getLogger(ExceptionUtil.class);

	/**
	 * Recurses into the GatewayException overload when that is the cause, so the returned mfcode
	 * is null for any other cause. errmsg is included only while "log.description.error" is true
	 * (default true).
	 */
	public static String addErrorAttributes(Result result, MiddlewareException ce) {
		String mfCode = null;
		if (ConfigUtility.getBoolean("log.description.error", true)) {
			result.addParam(new Param("errmsg", ce.getMessage(), "string"));
		}
		result.addParam(new Param("opstatus", ce.getErrorCode(), "int"));

		result.addParam(new Param("httpStatusCode", String.valueOf(ce.getHttpStatusCode()),
				"int"));
		if (ce.getCause() != null && ce.getCause() instanceof GatewayException) {
			mfCode = addErrorAttributes(result, (GatewayException) ce.getCause());
		}
		return mfCode;
	}

	/**
	 * Returns the mfcode so callers can use it after the params are added.
	 */
	public static String addErrorAttributes(Result result, GatewayException e) {
		String mfCode = e.getError().getMfCode();
		result.addParam(new Param("mfcode", mfCode, "string"));
		result.addParam(new Param("mferrmsg", e.getMessage(), "string"));
		return mfCode;
	}

	private ExceptionUtil() {
		// Util class
	}

	/**
	 * opstatus is always the authorization error code, whatever the gateway error says; the
	 * gateway's own code and message go into mfcode and mferrmsg. The request id appears both as a
	 * header and as a param.
	 */
	public static Result getExceptionresult(HttpServletResponse resp, String requestId, GatewayException e) {
		LOGGER.error("Gateway exception occurred", e);
		Result errorResult = new Result();
		resp.addHeader("X-Kony-MFCode", e.getError().getMfCode());
		resp.addHeader("X-Kony-RequestId", requestId);
		errorResult.addParam(new Param("opstatus", MBaaSException.MBAAS_AUTHORIZATION_ERROR, "int"));
		errorResult
				.addParam(new Param("errmsg", MBaaSException
						.getErrorCodeMessage(MBaaSException.MBAAS_AUTHORIZATION_ERROR),
						"string"));
		errorResult.addParam(new Param("mferrmsg", e.getMessage(), "string"));
		errorResult.addParam(new Param("mfcode", e.getError().getMfCode(), "string"));
		errorResult.addParam(new Param("requestid", requestId, "string"));
		return errorResult;
	}

	public static void prepareResult(final HttpServletRequest request, final HttpServletResponse response, Result result)
			throws IOException, JSONException {
		LOGGER.debug("Inside prepareResult method.");
		response.setContentType("application/json");
		// The result must carry an opstatus param. When it equals the no-app-version code
		// (ignoring case), that code's HTTP status is used; any other value gives 500.
		if(AppRegistryException.NO_APP_EXISTS_WITHID_VERSION.equalsIgnoreCase(result.getParamByName("opstatus").getValue())){
			response.setStatus(AppRegistryException.HTTP_NO_VERSION_FOR_APP_ERROR);
		} else {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		PrintWriter writer = response.getWriter();
		DataControllerResponse dresponse = new DataControllerResponseImpl();
		// dresponse is passed to the conversion before its headers are read, so anything the
		// conversion sets on it reaches the servlet response.
		String json = ResultToJSON.convert(result, dresponse);
		// Headers are added before the body is written, while the response is not yet committed.
		MiddlewareUtils.addResponseHeaders(request, response, dresponse.getHeaders());
		writer.println(json);
		LOGGER.error("Error while authorizing token for the protected Service");
		writer.flush();
	}
	
	/**
	 * Sets 404 and writes the exception message as the body; String.valueOf writes "null" for a
	 * null message. The writer is neither flushed nor closed here.
	 */
	public static void  prepareNotFoundResponse(ServletResponse response,MiddlewareException  middlewareException) throws IOException{
		response.setContentType("application/json; charset=UTF-8");
		((HttpServletResponse)response).setStatus(HttpServletResponse.SC_NOT_FOUND);
		response.getWriter().write(String.valueOf(middlewareException.getMessage()));
	}

    /**
     * Same key that addErrorAttributes passes directly; both default to true.
     */
    private static final String LOG_DESCRIPTION_ERROR = "log.description.error";

    public static boolean enableErrorDescription() {
        return ConfigUtility.getBoolean(LOG_DESCRIPTION_ERROR, true);
    }

    public static String getErrorMsg(MiddlewareException e) {
        return getErrorMsg(e.getOpstatusCode(), e.getMessage());
    }

    /**
     * Gives a JSON body with only opstatus and errmsg, for callers that have no HTTP status to
     * report.
     */
    public static String getErrorMsg(int opstatus, String errorMsg) {
        Result res = new Result();
        res.addOpstatusParam(opstatus);
        res.addErrMsgParam(errorMsg);
        return ResultToJSON.convert(res);
    }

    public static String getErrorMsg(int opstatus, int httpStatusCode, String errorMsg) {
        Result res = new Result();
        res.addOpstatusParam(opstatus);
        res.addHttpStatusCodeParam(httpStatusCode);
        res.addErrMsgParam(errorMsg);
        return ResultToJSON.convert(res);
    }

    /**
     * The try-with-resources closes the response writer, so nothing more can be written to this
     * response after the call.
     */
    public static void sendResponse(String errStr, HttpServletResponse response) throws IOException {
        LOGGER.error(errStr);
        try (PrintWriter out = response.getWriter()) {
            out.println(errStr);
        }

    }

    /**
     * Integer.parseInt throws NumberFormatException if the error code is not numeric. Only the
     * JSON body carries 500; the response status itself is left unchanged.
     */
    public static void sendJson(MobileFabricRuntimeException err, HttpServletResponse response) throws IOException {
        JsonObject jsonToSend = new JsonObject();
        jsonToSend.addProperty("opstatus", Integer.parseInt(err.getErrorCode()));
        jsonToSend.addProperty("errmsg", err.getMessage());
        // The runtime exception carries no HTTP status of its own: it is an internal error.
        jsonToSend.addProperty("httpStatusCode", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        try (PrintWriter out = response.getWriter()) {
            out.println(jsonToSend.toString());
        }

    }

    /**
     * Produces the same params and headers as getExceptionresult, taking code and message from the
     * Opstatus enum instead of the string constants, and it does not log.
     */
    public static Result getExceptionResult(HttpServletResponse resp, String requestID, GatewayException ge) {

        Result errorResult = new Result();
        String mfCode = ge.getError().getMfCode();
        resp.addHeader("X-Kony-MFCode", mfCode);
        resp.addHeader("X-Kony-RequestId", requestID);

        errorResult.addOpstatusParam(Opstatus.MBAAS_AUTHORIZATION_ERROR.getCode());
        errorResult.addErrMsgParam(Opstatus.MBAAS_AUTHORIZATION_ERROR.getMessage());
        errorResult.addStringParam("mferrmsg", ge.getMessage());
        errorResult.addStringParam("mfcode", mfCode);
        errorResult.addStringParam("requestid", requestID);

        return errorResult;
    }
}
