/*
 * Builds and writes error responses for the servlet layer. Errors become a Result carrying an
 * opstatus, an error message and, where available, an HTTP status and gateway codes, and
 * ResultToJSON renders it as JSON text. prepareResult is the main writer: it picks the HTTP status
 * from the result's opstatus. It then lets ResultToJSON gather headers into a
 * DataControllerResponse and copies them onto the servlet response before writing the body.
 * sendResponse, sendJson and prepareNotFoundResponse write their text directly.
 */
package com.solvavo.middleware.exceptions;

import com.google.gson.JsonObject;
import com.wellato.api.gateway.GatewayException;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerResponseImpl;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.ResponseUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

public final class ExceptionUtil {

    private static final Logger LOGGER = LogManager.getLogger(ExceptionUtil.class);

    /**
     * Configuration key that switches error descriptions in results; it is looked up with true as
     * the second argument of ConfigUtility.getBoolean.
     */
    private static final String LOG_DESCRIPTION_ERROR = "log.description.error";
    /**
     * Non-standard HTTP status used only when the result's opstatus is the app-version-not-found
     * code.
     */
    private static final int HTTP_NO_VERSION_FOR_APP_ERROR = 512;

    public static boolean enableErrorDescription() {
        return ConfigUtility.getBoolean(LOG_DESCRIPTION_ERROR, true);
    }

    public static String getErrorMsg(MiddlewareException e) {
        return getErrorMsg(e.getOpstatusCode(), e.getMessage());
    }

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

    public static void sendResponse(String errStr, HttpServletResponse response) throws IOException {
        LOGGER.error(errStr);
        // Closing the writer after printing ends the body, so nothing more can be written to this
        // response.
        try (PrintWriter out = response.getWriter()) {
            out.println(errStr);
        }

    }

    public static void sendJson(MobileFabricRuntimeException err, HttpServletResponse response) throws IOException {
        JsonObject jsonToSend = new JsonObject();
        // The error code is a string parsed as an integer; a non-numeric code throws
        // NumberFormatException before anything is written.
        jsonToSend.addProperty("opstatus", Integer.parseInt(err.getErrorCode()));
        jsonToSend.addProperty("errmsg", err.getMessage());
        jsonToSend.addProperty("httpStatusCode", err.getHttpStatusCode());
        try (PrintWriter out = response.getWriter()) {
            out.println(jsonToSend.toString());
        }

    }

    public static void addErrorAttributes(Result result, Opstatus error, Object... params) {
        result.addOpstatusParam(error.getCode());
        // The opstatus is always added, but the message only when descriptions are enabled; params
        // are handed to the opstatus's getMessage.
        if (ExceptionUtil.enableErrorDescription()) {
                result.addErrMsgParam(error.getMessage(params));
        }
    }

    /**
     * adds attributes to the result object, including the exception's http status code, and returns mf code.
     * @return mf code
     */
    public static String addErrorAttributes(Result result, MiddlewareException ce) {
        // Stays null unless the direct cause is a GatewayException; a gateway exception nested
        // deeper adds no gateway fields.
        String mfCode = null;
        if (ExceptionUtil.enableErrorDescription()) {
            result.addErrMsgParam(ce.getMessage());
        }
        result.addOpstatusParam(ce.getOpstatusCode());
        result.addHttpStatusCodeParam(ce.getHttpStatusCode());
        if (ce.getCause() != null && ce.getCause() instanceof GatewayException) {
            mfCode = addErrorAttributes(result, ((GatewayException) ce.getCause()));
        }
        return mfCode;
    }

    /**
     * adds attributes to the result object and returns mf code.
     * @return mf code
     */
    public static String addErrorAttributes(Result result, GatewayException ge) {

        String mfCode = ge.getError().getMfCode();

        // These gateway fields are added whether or not error descriptions are enabled.
        result.addStringParam("mfcode", mfCode);
        result.addStringParam("mferrmsg", ge.getMessage());

        return mfCode;
    }

    public static Result getExceptionResult(HttpServletResponse resp, String requestID, GatewayException ge) {

        Result errorResult = new Result();
        String mfCode = ge.getError().getMfCode();
        resp.addHeader("X-Kony-MFCode", mfCode);
        resp.addHeader("X-Kony-RequestId", requestID);

        // The opstatus is always the authorization error, whatever the gateway error;
        // prepareResult maps it to 401 through getStatusCode.
        errorResult.addOpstatusParam(Opstatus.MBAAS_AUTHORIZATION_ERROR.getCode());
        errorResult.addErrMsgParam(Opstatus.MBAAS_AUTHORIZATION_ERROR.getMessage());
        errorResult.addStringParam("mferrmsg", ge.getMessage());
        errorResult.addStringParam("mfcode", mfCode);
        errorResult.addStringParam("requestid", requestID);

        return errorResult;
    }

    /**
     * Writes the result as a JSON response and adds the response headers.
     */
    public static void prepareResult(HttpServletRequest request, HttpServletResponse response, Result result)
            throws IOException, JSONException {
        LOGGER.debug("Inside prepareResult method.");
        response.setContentType("application/json");

        // An app version that is not found is reported with its own status code
        if (Opstatus.APP_REG_APP_VERSION_NOT_FOUND.getCodeAsString().equalsIgnoreCase(result.getOpstatusParamValue())) {
            response.setStatus(HTTP_NO_VERSION_FOR_APP_ERROR);
        } else {
            // getStatusCode returns only 401 or 500, so this path always reports one of those two.
            response.setStatus(getStatusCode(result));
        }
        PrintWriter out = response.getWriter();
        try {
            DataControllerResponse dresponse =new DataControllerResponseImpl();
            // convert is passed dresponse and its headers are read afterwards, so this conversion
            // must run before addResponseHeaders.
            String json = ResultToJSON.convert(result, dresponse);
            // Headers are added before the body is printed, because writing output can commit the
            // response and later headers would be lost.
            ResponseUtils.addResponseHeaders(request, response, dresponse.getHeaders());
            out.println(json);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    public static void prepareNotFoundResponse(HttpServletResponse response, Exception e) throws IOException {
        response.setContentType("application/json; charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        // The message is written as plain text; String.valueOf turns a null message into the text
        // "null".
        response.getWriter().write(String.valueOf(e.getMessage()));
    }

    protected static int getStatusCode(Result result) {
        int statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        // The opstatus value is parsed as an integer, so a non-numeric value throws. For example,
        // an opstatus equal to the authorization error code gives 401, while any other value or a
        // missing opstatus gives 500.
        if(result.getParamByName("opstatus") != null &&  
                Integer.parseInt(result.getParamByName("opstatus").getValue()) == Opstatus.MBAAS_AUTHORIZATION_ERROR.getCode()){
            statusCode = HttpServletResponse.SC_UNAUTHORIZED;
        }
        return statusCode;
    }

    /**
     * A private constructor keeps the class from being instantiated, since every member is static.
     */
    private ExceptionUtil() {

    }

}
