package com.solvavo.middleware.request.builder;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.commons.xss.XSSValidator;
import com.solvavo.middleware.api.processor.QueryParamsHandler;
import com.solvavo.middleware.api.processor.impl.InputData;
import com.solvavo.middleware.api.processor.impl.PayloadUnit;
import com.solvavo.middleware.api.processor.impl.RequestPayloadHandlerImpl;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.datasourcelogs.DeviceRequestData;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.Enumerations;
import com.solvavo.middleware.utilities.RequestUtils;
import com.temenos.tracer.TemnSpan;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public final class PayloadParserUtil {

    private static final Logger LOGGER = Logger.getLogger(PayloadParserUtil.class);

    /**
     * Merges body query params, then request query params into queryParams, so a request parameter
     * wins over a body entry with the same name.
     */
    public static JsonElement extractJson(HttpServletRequest httpServletRequest, Map<String, String> queryParams) {
        Optional<TemnSpan> span = Tracer.createSpan(PayloadParserUtil.class, "extractJson");
        long extractPayloadStartTime = System.currentTimeMillis();
        FabricRequestManager requestManager = (FabricRequestManager) RequestUtils.getAttribute(httpServletRequest, "REQUEST_MANAGER");
        RequestPayloadHandlerImpl payloadHandler = (RequestPayloadHandlerImpl) requestManager.getPayloadHandler();

        // Query parameters extraction
        InputData inputData = payloadHandler.getInputPayload();
        JsonElement inputPayload = inputData.getPayloadAsJson();
        JsonElement queryParamsJson = inputData.getPayloadUnit("queryparams") != null
                ? (JsonElement) inputData.getPayloadUnit("queryparams").getValue()
                : new JsonObject();
        // Throws if the "queryparams" unit is present but not a JSON object.
        queryParams.putAll(ObjectServiceUtil.convertQueryJsonToMap(queryParamsJson.getAsJsonObject()));

        QueryParamsHandler queryParamsHandler = requestManager.getQueryParamsHandler();
        Enumerations.forEach(queryParamsHandler.getParameterNames().iterator(), queryParamsHandler::getParameter,
                queryParams::put);

        // Records request size as the Gson-serialized length, 0 when no body; a null payload
        // becomes an empty object afterwards so callers never get null.
        MetricsUtils.addParamToMetricsBean(httpServletRequest, "reqbytes", Integer.valueOf(inputPayload != null
                ? (new Gson()).toJson(inputPayload).getBytes().length : 0));
        if (inputPayload == null) {
            inputPayload = new JsonObject();
        }
        httpServletRequest.setAttribute("konyreportingparams", queryParams.get("konyreportingparams"));

        MetricsUtils.addParamToMetricsBean(httpServletRequest, "reqprsdur", Long.valueOf(System.currentTimeMillis() - extractPayloadStartTime));
        Tracer.stopSpan(span);
        return inputPayload;
    }

    /**
     * Fetches the JsonObject with the given name in input JSON and removes it
     *
     * @param inputFieldJson
     * @param key
     * @return
     */
    public static JsonObject getAndRemove(JsonObject inputFieldJson, String key) {
        JsonObject jsonObject = null;
        if (inputFieldJson != null && inputFieldJson.has(key)) {
            jsonObject = inputFieldJson.getAsJsonObject(key);
            inputFieldJson.remove(key);
        }
        return jsonObject;
    }

    /**
     * This method extracts the request payload and picks the payload parser
     * matching it
     *
     * @param httpServletRequest
     * @param httpServletResponse
     * @param context
     * @param xssValidator
     * @throws IOException
     */
    public static PayloadParser getPayloadParser(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, RequestContext context,
                                                 XSSValidator xssValidator) throws IOException {
        LOGGER.D().debugLog(Logger.T, " Inside getPayloadParser()");

        Map<String, String> queryParams = new HashMap<>();

        JsonElement totalPayload = extractJson(httpServletRequest, queryParams);
        // A deep copy of an object payload is stored, so later parser edits to totalPayload do not
        // change the recorded raw JSON.
        // Only a JSON object without "records" goes to a single-record or download parser; arrays
        // and objects with "records" go to the bulk parser.
        if (totalPayload.isJsonObject()) {
            context.setRawJson(PayloadParserUtil.clonePayloadForRecording(totalPayload));
            JsonObject inputPayload = totalPayload.getAsJsonObject();
            if (!inputPayload.has("records")) {
                // A "get" default operation with no records is treated as a download.
                if (OperationEnum.get.getOperationName().equals(context.getDefaultOperation())) {
                    return new DownloadPayloadParser(httpServletRequest, context, httpServletResponse,
                            totalPayload, queryParams, xssValidator);
                } else {
                    return new SingleRecordPayloadParser(httpServletRequest, context, httpServletResponse,
                            totalPayload, queryParams, xssValidator);
                }
            }
        }
        return new BulkUploadPayloadParser(httpServletRequest, context, httpServletResponse,
                totalPayload, queryParams, xssValidator);
    }

    /**
     * This method creates a deep clone of the input JSON payload for recording it
     *
     * @param totalPayload
     * @return
     */
    public static JsonObject clonePayloadForRecording(JsonElement totalPayload) {
        // Round-trips through text to get a deep copy; the cast fails if the payload is not a JSON
        // object, such as an array.
        return (JsonObject) JsonParser.parseString(totalPayload.toString());
    }

    public static RequestData getRequestDataByParsingPayload(HttpServletRequest httpServletRequest, HttpServletResponse resp, XSSValidator xssValidator,
                                                             UriContext uriContext, RequestContext requestContext) throws Exception {
        Optional<TemnSpan> span = Tracer.createSpan(PayloadParserUtil.class, "getRequestDataByParsingPayload");
        try {
            RequestBuilder builder = uriContext.getBuilder();
            builder.with(httpServletRequest);
            builder.with(resp);
            builder.with(xssValidator);
            builder.with(requestContext);
            RequestData requestData = builder.build();
            httpServletRequest.setAttribute("requestdata", requestData);
            // attach xssValidator to servlet request which will be available during post processing of request.
            httpServletRequest.setAttribute("xssValidator", xssValidator);
            // getSession() creates a session when none exists.
            DiagnosticLogService.saveLogMetaIntoNDC("sessionid", httpServletRequest.getSession().getId());
            DiagnosticLogService.saveLogMetaIntoNDC("appID", requestData.getAppId());
            // Expects the "DeviceReqLogBean" attribute to be set earlier; if it is missing this
            // throws.
            DeviceRequestData deviceRequestData = (DeviceRequestData) httpServletRequest.getAttribute("DeviceReqLogBean");
            deviceRequestData.setHeaders(Enumerations.toMap(httpServletRequest.getHeaderNames(), httpServletRequest::getHeader));
            DiagnosticLogService.logDeviceRequestData(deviceRequestData);
            return requestData;
        } finally {
            Tracer.stopSpan(span);
        }
    }

    /**
     * This method obtains the eligible list of downloadable objects starting from
     * given index in objectNames metadata list
     *
     * @param startIndex
     * @param appMetadata
     * @param downloadMode
     * @param downloadableObjects
     */
    public static void getObjectsToBeDownloadedFromGivenIndex(int startIndex, ApplicationMetadata appMetadata, boolean downloadMode,
                                                              List<String> downloadableObjects) {
        LOGGER.D().debugLog(Logger.T, " Inside getObjectsToBeDownloadedFromCurrentObject");
        for (int i = startIndex; i < appMetadata.getObjectNames().size(); i++) {
            String nextObject = appMetadata.getObjectNames().get(i);
            // Takes only objects whose offline flag equals downloadMode and that have a "get"
            // operation mapped, in metadata order.
            if (downloadMode == appMetadata.getObjectMetadata(nextObject).isOffline()) {
                if (appMetadata.getOperatonMapingByObjectId(nextObject).containsKey(OperationEnum.get.name())) {
                    downloadableObjects.add(nextObject);
                } else {
                    LOGGER.I().infoLog(Logger.T, "Get operation is not mapped for object {}", nextObject);
                }
            }
        }
    }

    /**
     * This method obtains the list of eligible downloadable objects
     *
     * @param appMetadata
     * @param deltaContextObj
     * @param downloadMode
     * @param downloadableObjects
     */
    public static void getObjectsToBeDownloaded(ApplicationMetadata appMetadata, ResponseDeltaContextDTO deltaContextObj,
                                                boolean downloadMode, List<String> downloadableObjects) {
        // Resuming from a delta context: the current object goes first, then the scan continues
        // after its position. If it is not in the name list, indexOf gives -1 and the scan starts
        // at 0.
        int startIndex = 0;
        // Check if current object supports the offline download
        if (deltaContextObj != null && StringUtils.isNotBlank(deltaContextObj.getCurobj())
                && appMetadata.getObjectMetadata(deltaContextObj.getCurobj()).isOffline() == downloadMode) {
            downloadableObjects.add(deltaContextObj.getCurobj());
            startIndex = appMetadata.getObjectNames().indexOf(deltaContextObj.getCurobj()) + 1;
        }
        getObjectsToBeDownloadedFromGivenIndex(startIndex, appMetadata, downloadMode, downloadableObjects);
    }

    /**
     * This method returns the string value of a JSON primitive, or the JSON text
     * in case the JsonElement is a JSON object or array
     *
     * @param element
     * @return
     */
    public static String getEntryValueBasedOnType(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject() || element.isJsonArray()) {
            // Objects and arrays come back as JSON text, primitives as their string value; for
            // "abc" this returns abc without quotes.
            return element.toString();
        } else {
            return element.getAsString();
        }
    }

    /**
     * This method is utilized for extracting uploaded file details
     *
     * @param inputData
     * @param dataFileMap
     * @param fileDetailsMap
     */
    public static void getUploadedFiles(InputData inputData, Map<String, File> dataFileMap, Map<String, File> fileDetailsMap) {
        Consumer<PayloadUnit> getMap = filePayloadUnit -> {
            File uploadedFile = (File) filePayloadUnit.getValue();
            dataFileMap.put(filePayloadUnit.getKey(), uploadedFile);
            // Files are keyed by payload key in dataFileMap and by file name in fileDetailsMap; a
            // second file with the same name replaces the first there.
            fileDetailsMap.put(uploadedFile.getName(), uploadedFile);
        };
        traverseUploadedFiles(inputData, getMap);
    }

    public static void traverseUploadedFiles(InputData inputData, Consumer<PayloadUnit> payloadConsumer) {
        // Only payload units whose value is a File reach the consumer.
        Predicate<PayloadUnit> filePredicate = filePayloadUnit -> filePayloadUnit.getValue() instanceof File;
        inputData.traversePayloadUnits(payloadConsumer, filePredicate);
    }

    private PayloadParserUtil() {

    }

}
