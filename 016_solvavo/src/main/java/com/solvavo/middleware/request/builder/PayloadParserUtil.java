/*
 * Static helpers that turn a servlet request into parsed middleware input. extractJson takes the
 * JSON body from the payload handler of the request manager stored on the request, merges query
 * parameters into the caller's map and records size and timing metrics. getPayloadParser builds on
 * it to pick a download, single-record or bulk-upload parser. getRequestDataByParsingPayload feeds
 * the request, response, validator and context to the URI's builder, stores the result and logs
 * device data. The remaining methods list downloadable objects from application metadata and
 * collect uploaded files from payload units.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.Enumerations;
import com.solvavo.middleware.utilities.MetricsBeanUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.RequestUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PayloadParserUtil {

    private static final Logger LOGGER = LogManager.getLogger(PayloadParserUtil.class);

    /**
     * extracts the payload from the request payload handler<br/>
     * and extracts keyvalue pairs from query params
     */
    public static JsonElement extractJson(HttpServletRequest httpServletRequest, Map<String, String> queryParams) {
        // Start time for the "reqprsdur" metric recorded just before returning.
        long extractPayloadStartTime = System.currentTimeMillis();
        // The "REQUEST_MANAGER" attribute must already be set; if it is absent, the call on the
        // next line throws NullPointerException.
        FabricRequestManager requestManager = (FabricRequestManager) RequestUtils
                .getAttribute(httpServletRequest, "REQUEST_MANAGER");
        RequestPayloadHandlerImpl payloadHandler = (RequestPayloadHandlerImpl) requestManager.getPayloadHandler();
        /* PayloadHandler handles various payload formats */
        InputData inputData = payloadHandler.getInputPayload();
        JsonElement inputPayload = inputData.getPayloadAsJson();
        // A missing "queryparams" unit becomes an empty object, so the merge below adds nothing; a
        // unit whose value is not a JSON object makes getAsJsonObject throw IllegalStateException.
        JsonElement queryParamsJson = inputData.getPayloadUnit("queryparams") != null
                ? (JsonElement) inputData.getPayloadUnit("queryparams").getValue() : new JsonObject();
        queryParams.putAll(ObjectServiceUtil.convertQueryJsonToMap(queryParamsJson.getAsJsonObject()));
        QueryParamsHandler queryParamsHandler = requestManager.getQueryParamsHandler();
        // Runs after the payload-unit merge, so any parameter it puts replaces a same-named key
        // taken from the payload.
        Enumerations.forEach(queryParamsHandler.getParameterNames().iterator(), queryParamsHandler::getParameter,
                queryParams::put);
        // Measured before the null substitution below, so a missing body reports 0 bytes rather
        // than the 2 bytes of "{}"; getBytes uses the platform default charset.
        MetricsBeanUtils.addParamToMetricsBean(httpServletRequest, "reqbytes",
                inputPayload != null ? new Gson().toJson(inputPayload).getBytes().length : 0);
        if (inputPayload == null) {
            inputPayload = new JsonObject();
        }
        // HashMap.get yields null when the parameter is absent, so the attribute is then set to
        // null.
        httpServletRequest.setAttribute("konyreportingparams", queryParams.get("konyreportingparams"));
        MetricsBeanUtils.addParamToMetricsBean(httpServletRequest, "reqprsdur",
                System.currentTimeMillis() - extractPayloadStartTime);
        return inputPayload;
    }

    private PayloadParserUtil() {
    }

    /**
     * Detaches and returns the nested object under key, or null when the parent is null or lacks
     * the key; a non-object value, including JSON null, throws ClassCastException before the
     * remove runs.
     */
    public static JsonObject getAndRemove(JsonObject inputFieldJson, String key) {
        JsonObject jsonObject = null;
        if (!(inputFieldJson == null || !inputFieldJson.has(key))) {
            jsonObject = inputFieldJson.getAsJsonObject(key);
            inputFieldJson.remove(key);
        }
        return jsonObject;
    }

    /**
     * returns the payload parser based on the context object
     */
    public static PayloadParser getPayloadParser(HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse, RequestContext context, XSSValidator xssValidator)
            throws IOException {
        LOGGER.debug(" Inside getPayloadParser()");
        Map<String, String> queryParams = new HashMap<>();
        // extractJson never returns null, so the isJsonObject checks below need no null guard.
        JsonElement totalPayload = extractJson(httpServletRequest, queryParams);
        // clone of full request payload, recorded when it is a JSON object
        if (totalPayload.isJsonObject()) {
            // The clone is an independent tree, so later edits to the live payload, such as
            // getAndRemove, leave the recorded raw JSON unchanged.
            context.setRawJson(clonePayloadForRecording(totalPayload));
        }
        JsonObject inputPayload;
        // Arrays, primitives and objects containing "records" all go to the bulk parser. Example:
        // {"name":"x"} with default operation "get" gives a DownloadPayloadParser, with any other
        // operation a SingleRecordPayloadParser; {"records":[...]} gives a
        // BulkUploadPayloadParser.
        if (totalPayload.isJsonObject()
                && !(inputPayload = totalPayload.getAsJsonObject()).has("records")) {
            return OperationEnum.get.getOperationName().equals(context.getDefaultOperation())
                    ? new DownloadPayloadParser(httpServletRequest, context, httpServletResponse, totalPayload,
                    queryParams, xssValidator)
                    : new SingleRecordPayloadParser(httpServletRequest, context, httpServletResponse, totalPayload,
                    queryParams, xssValidator);
        }
        // in case of bulk upload records will be inside inputPayload
        return new BulkUploadPayloadParser(httpServletRequest, context, httpServletResponse, totalPayload, queryParams,
                xssValidator);
    }

    /**
     * Serialising and re-parsing makes a deep copy; the cast throws ClassCastException for a
     * non-object element, which is why the caller checks isJsonObject first.
     */
    public static JsonObject clonePayloadForRecording(JsonElement totalPayload) {
        JsonParser parser = new JsonParser();
        return (JsonObject) parser.parse(totalPayload.toString());
    }

    public static RequestData getRequestDataByParsingPayload(HttpServletRequest httpServletRequest,
            HttpServletResponse resp, XSSValidator xssValidator, UriContext uriContext, RequestContext requestContext)
            throws Exception {

        // All four inputs are set on the builder before build is called.
        RequestBuilder builder = uriContext.getBuilder();
        builder.with(httpServletRequest);
        builder.with(resp);
        builder.with(xssValidator);
        builder.with(requestContext);

        RequestData requestData = builder.build();

        httpServletRequest.setAttribute("requestdata", requestData);
        // getSession() creates a session when the request has none, so a session id is always
        // available here.
        DiagnosticLogService.saveLogMetaIntoNDC("sessionid", httpServletRequest.getSession().getId());
        DiagnosticLogService.saveLogMetaIntoNDC("appID", requestData.getAppId());
        String headers = MiddlewareUtils.getHeadersAsString(httpServletRequest);
        // Relies on an earlier step having stored "DeviceReqLogBean"; without it, setHeaders
        // throws NullPointerException.
        DeviceRequestData deviceRequestData = (DeviceRequestData) httpServletRequest
                .getAttribute("DeviceReqLogBean");
        deviceRequestData.setHeaders(headers);
        DiagnosticLogService.logDeviceRequestData(deviceRequestData);
        return requestData;
    }

    /**
     * Appends, in metadata order from startIndex, each object whose offline flag equals
     * downloadMode and that maps a get operation; a startIndex at or beyond the list size adds
     * nothing.
     */
    public static void getObjectsToBeDownloadedFromGivenIndex(int startIndex, ApplicationMetadata appMetadata, boolean downloadMode,
            List<String> downloadableObjects) {
        LOGGER.debug(" Inside getObjectsToBeDownloadedFromCurrentObject");
        for (int i = startIndex; i < appMetadata.getObjectNames().size(); i++) {
            String nextObject = (String) appMetadata.getObjectNames().get(i);
            if(downloadMode == appMetadata.getObjectMetadata(nextObject).isOffline()){
                if (appMetadata.getOperatonMapingByObjectId(nextObject)
                        .containsKey(OperationEnum.get.name())) {
                    downloadableObjects.add(nextObject);
                } else {
                    LOGGER.info("Get operation is not mapped for object {}", nextObject);
                }
            }
        }
    }

    /**
     * Resumes after the delta context's current object. Example: names [A, B, C] with curobj B
     * matching the mode adds B, then scans from index 2. B is added without checking for a get
     * mapping, and a curobj missing from the names gives indexOf -1, so the scan starts at 0.
     */
    public static void getObjectsToBeDownloaded(ApplicationMetadata appMetadata,
            ResponseDeltaContextDTO deltaContextObj, boolean downloadMode, List<String> downloadableObjects) {
        int startIndex = 0;
        if ((deltaContextObj != null) && StringUtils.isNotBlank(deltaContextObj.getCurobj())
                && appMetadata.getObjectMetadata(deltaContextObj.getCurobj()).isOffline() == downloadMode) {
            downloadableObjects.add(deltaContextObj.getCurobj());
            startIndex = appMetadata.getObjectNames().indexOf(deltaContextObj.getCurobj()) + 1;
        }
        getObjectsToBeDownloadedFromGivenIndex(startIndex, appMetadata, downloadMode, downloadableObjects);
    }

    /**
     * Example: {"a":1} returns "{\"a\":1}", the number 5 returns "5", and the string "x" returns x
     * without quotes.
     */
    public static String getEntryValueBasedOnType(JsonElement element) {
        if(element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject() || element.isJsonArray()) {
            return element.toString();
        }
        return element.getAsString();
    }
    
    public static void getUploadedFiles(InputData inputData, Map<String, File> dataFileMap,
            final Map<String, File> fileDetailsMap) {
        // The map is filled twice per file: dataFileMap is keyed by payload key and fileDetailsMap
        // by file name, so two files with the same name keep only the later one in fileDetailsMap.
        Consumer<PayloadUnit> getMap = filePayloadUnit -> {
            File uploadedFile = (File) filePayloadUnit.getValue();
            dataFileMap.put(filePayloadUnit.getKey(), uploadedFile);
            fileDetailsMap.put(uploadedFile.getName(), uploadedFile);
        };
        traverseUploadedFiles(inputData, getMap);
    }
    
    public static void traverseUploadedFiles(InputData inputData, final Consumer<PayloadUnit> payloadConsumer) {
        // Only units whose value is a File reach the consumer, which keeps the cast in
        // getUploadedFiles from failing.
        Predicate<PayloadUnit> filePredicate = filePayloadUnit -> filePayloadUnit.getValue() instanceof File;
        inputData.traversePayloadUnits(payloadConsumer, filePredicate);
    }

}
