package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.api.processor.HeadersHandler;
import com.solvavo.middleware.api.processor.StreamWriter;
import com.solvavo.middleware.api.processor.impl.ResponseData;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.objservices.runtime.request.cache.DatabaseUploadCacheImpl;
import com.solvavo.middleware.objservices.runtime.request.cache.UploadCacheService;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Operationmapping;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.response.HttpIntegrityResponseWrapper;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.RequestUtils;
import com.solvavo.middleware.utilities.ServiceUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ObjectServiceUtil {
	private static final Logger LOGGER = LogManager.getLogger(ObjectServiceUtil.class);

    /**
     * extracts the X-HTTP-Method-Override header
     * @param request HttpServletRequest
     * @return String the value of the header
     */
    public static String getOverrideMethod(HttpServletRequest request) {
        return request.getHeader("X-HTTP-Method-Override");
    }

    /**
     * Populates the queryParam map from httpServletRequest
     * @param request HttpServletRequest
     * @param requestData {@link RequestData}
     */
    @SuppressWarnings("deprecation")
    public static void setQueryParams(HttpServletRequest request, RequestData requestData) {
        Map<String, String[]> urlParams = request.getParameterMap();
        Set<String> keys = urlParams.keySet();
        for (String key : keys) {
            // Keys and values are decoded again after the servlet container's own parsing. Two raw
            // keys that decode to the same text overwrite each other, and the last one iterated
            // wins.
            String decodedKey = EncodeUtils.decode(key);
            // Only the first value of a repeated parameter is kept; later values for the same key
            // are dropped.
            String val = urlParams.get(key)[0];

            String decodedVal = EncodeUtils.decode(val);

            requestData.getQueryParamMap().put(decodedKey, decodedVal);
        }
    }

    /**
     * Adds middleware specific attributes to the JsonObject
     * @param source JsonObject response from middleware
     * @param outputResponse JsonObject to be send as response
     */
    public static void addMiddlewareAttributes(JsonObject source, JsonObject outputResponse) {
        if (source.has("opstatus")) {
            outputResponse.add("opstatus", source.get("opstatus"));
        }
        // A JSON null "hasMoreRecords" is skipped because getAsString would throw on it. Any other
        // value is copied as a string, so "TRUE" and true both count as true below.
        if (source.has("hasMoreRecords") && !source.get("hasMoreRecords").isJsonNull()) {
            String hasMoreRecordsParam = source.get("hasMoreRecords").getAsString();
            outputResponse.addProperty("hasMoreRecords", hasMoreRecordsParam);
            boolean hasMorerecords = hasMoreRecordsParam.equalsIgnoreCase("true");
            // "nextBatchId" is passed on only while more records remain, so a final batch never
            // carries a stale id.
            if (source.has("nextBatchId") && hasMorerecords) {
                outputResponse.add("nextBatchId", source.get("nextBatchId"));
            }
        }
        // A status code already present in the output takes priority over the one from the source.
        if (source.has("httpStatusCode") && !outputResponse.has("httpStatusCode") ) {
            outputResponse.add("httpStatusCode", source.get("httpStatusCode"));
        }
    }

    /**
     * Adds metadata if the operation for get is successful
     * @param source JsonObject
     * @return metadataJsonObj if source has recordCount, otherwise null
     */
    public static JsonObject addMetadataToGetOperation(JsonObject source) {
        JsonObject metadataJsonObj = null;
        if (source.has("recordCount")) {
            metadataJsonObj = new JsonObject();
            // getAsLong throws if "recordCount" is not numeric. A missing updated or deleted count
            // is reported as 0, not omitted.
            Long totalRecordsParam = source.get("recordCount").getAsLong();
            metadataJsonObj.addProperty("recordCount", totalRecordsParam);
            Long updatedrecords = source.has("updatedRecords") ? source.get("updatedRecords").getAsLong() : 0;
            metadataJsonObj.addProperty("updatedRecords", updatedrecords);
            Long deletedrecords = source.has("deletedRecords") ? source.get("deletedRecords").getAsLong() : 0;
            metadataJsonObj.addProperty("deletedRecords", deletedrecords);
        }
        return metadataJsonObj;
    }

    /**
     * Adds the values of the "eq" conditions of the filter expression as request params
     * @param exp String filter expression
     * @param jsonDcr DataControllerRequest
     */
    public static void addFilterValues(String exp, DataControllerRequest jsonDcr) {
        //parse the $filter exp
        exp = exp.replace('[', ' ');
        exp = exp.replace(']', ' ');
        exp = exp.replace('\'', ' ');
        exp = exp.replace('"', ' ');
        // The split is on "and" as a whole word, so a field or value containing "and" (such as
        // "brand") is kept intact. A piece that yields anything other than exactly two
        // parts around "eq" is ignored silently.
        String[] filters = exp.split("\\band\\b");
        for (String filter : filters) {
            String[] str = filter.split("\\beq\\b");
            if (str.length == 2) {
                str[0] = str[0].trim();
                str[1] = str[1].trim();
                jsonDcr.addRequestParam_(str[0], str[1]);
            }
        }
    }

    /**
     * removes '/' if path starts with '/'
     * @param path String service name
     * @return String
     */
    public static String removeSlashAtFirst(String path) {
        int index = path.indexOf("/");
        // Only one leading slash is removed, so "//x" becomes "/x". An empty path has index -1 and
        // is returned unchanged.
        if (index == 0 && path.length() > 0)
            path = path.substring(1, path.length());
        return path;
    }
    /**
     * Returns AppServices Metadata MW url
     */
    public static String getAppservicesMetadataUrl() {
        return MWProperties.getInstance().getUrl("kony.app.services.metadata.url");
    }

    /**
     * Returns AppServices Data MW url
     */
    public static String getAppservicesDataUrl() {
        return MWProperties.getInstance().getUrl("kony.app.services.data.url");
    }

    /**
     * Returns the application metadata of the given service, or null if not available
     */
    public static ApplicationMetadata getApplicationMetadataFromService(Service service) {
        ApplicationMetadata appMetadata = null;
        if (Objects.nonNull(service)) {
            ServiceMetadata serviceMetadata = ServiceUtils.getServiceMetadata(service);
            if (Objects.nonNull(serviceMetadata)) {
                appMetadata = serviceMetadata.getAppMetadata();
            }
        }
        return appMetadata;
    }

    /**
     * Looks up the application metadata for the app id and API version of the request
     */
    public static ApplicationMetadata getApplicationMetadataFromDataControllerRequest(DataControllerRequest dcRequest) {
        // The version is built from the "appID" request parameter and the API-version header. The
        // cache attribute must already be set on the request, otherwise this throws a
        // NullPointerException.
        AppVersion appVersion = new AppVersion(dcRequest.getParameter("appID"), dcRequest.getHeader("X-Kony-API-Version"));
        AppCache appCache = (AppCache) dcRequest.getAttribute("appregistry_Cache");
        com.solvavo.middleware.registry.impl.ApplicationMetadata appMetaData = (com.solvavo.middleware.registry.impl.ApplicationMetadata) appCache.getAppMetadata(appVersion);
        return appMetaData;
    }

    /**
     *
     * @param requestStatus ResponseStatusEnum
     * @param outputResponse JsonObject
     */
    public static void addHttpStatusCodeAndOpstatusAsPerResponseStatus(ResponseStatusEnum requestStatus, JsonObject outputResponse) {

        // A null status leaves the output untouched rather than writing default values.
        if (requestStatus != null) {
            outputResponse.addProperty("opstatus", requestStatus.getOpStatusByResponseStatus());
            outputResponse.addProperty("httpStatusCode", requestStatus.getHttpStatusCodeByResponseStatus());
        }
    }

    /**
     * Get the appropriate service id for the object and operation
     * @param appMetadata The Application metadata
     * @param objectName The object name
     * @param operationId The operationId for the request
     * @return The service Id for given object and operation
     * @throws AppRegistryException
     */
    public static String getServiceId(ApplicationMetadata appMetadata, String objectName, String operationId)
            throws AppRegistryException {
        // getOperatonMapingByObjectId must return a map for objectName; only a missing or blank
        // operation mapping becomes an AppRegistryException.
        Operationmapping operation = appMetadata.getOperatonMapingByObjectId(objectName).get(operationId);
        if (operation == null || StringUtils.isBlank(operation.getServiceid())) {
            throw new AppRegistryException(Opstatus.APP_REG_SERVICE_NOT_CONFIGURED_FOR_OPERATION, new Object[]{operationId});
        }
        return operation.getServiceid();
    }

    /**
     * Method to get the UploadCacheService implementation for the tenant schema of the request
     * @return {@link UploadCacheService} implementation
     */
    public static UploadCacheService getUploadCacheService(HttpServletRequest requestWrapper) {
        // A new cache instance is created on each call, bound to the schema of the request's
        // tenant.
        return new DatabaseUploadCacheImpl(TenantUtilities.getTenantBeanFromRequest(requestWrapper).getSchemaName());
    }

    /**
     * Returns the character encoding for the given HttpServletRequest
     *
     * @param request The HttpServletRequest
     * @return characterEncoding for the request else default as 'utf-8'
     */
    public static String getCharacterEncoding(HttpServletRequest request) {
        // A blank encoding, not only a null one, falls back to "utf-8".
        return StringUtils.isNotBlank(request.getCharacterEncoding()) ? request.getCharacterEncoding() : "utf-8";
    }

    /**
     * parses the JsonElement into Map
     * @param queryParamJson JsonObject
     * @return Map String, String
     */
    public static Map<String, String> convertQueryJsonToMap(JsonObject queryParamJson) {
        Map<String, String> queryParams = new HashMap<>();
        Set<Map.Entry<String, JsonElement>> entrySet = queryParamJson.entrySet();
        for (Map.Entry<String, JsonElement> entry : entrySet) {
            // getAsString throws for nested objects or arrays and for JSON null, so only primitive
            // values are accepted.
            queryParams.put(entry.getKey(), entry.getValue().getAsString());
        }
        return queryParams;
    }

    private ObjectServiceUtil() {
        // Private constructor to avoid initialization
    }

    /**
     * Update the post processor response into middleware
     * @throws IOException
     */
    public static void processFinalResult(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws IOException {
        LOGGER.debug("Updating the post processor response to middleware.");
        // This assumes the response manager was stored on the request; unlike
        // addResponseToPayloadHandlerIfExists, there is no null check here.
        FabricResponseManager responseManager = (FabricResponseManager) RequestUtils.getAttribute(httpServletRequest, "RESPONSE_MANAGER");
        // add headers
        HeadersHandler headersHandler = responseManager.getHeadersHandler();
        headersHandler.getHeaderNames().forEach(h -> httpServletResponse.addHeader(h, headersHandler.getHeader(h)));
        StreamWriter streamWriter = (StreamWriter) responseManager.getPayloadHandler();
        // With the integrity wrapper the body goes through the character writer, presumably so the
        // wrapper can see the output. Otherwise raw bytes go to the output stream. Only one of
        // getWriter or getOutputStream may be used on a servlet response.
        if (httpServletResponse instanceof HttpIntegrityResponseWrapper) {
            LOGGER.debug("Using PrintWriter to write response since integrity is enabled.");
            streamWriter.write(httpServletResponse.getWriter());
        }
        else {
            LOGGER.debug("Using ServletOutputStream to write response.");
            streamWriter.write(httpServletResponse.getOutputStream());
        }
    }

    /**
     * When a response manager exists, the response is deferred to its payload handler, to be
     * written later by processFinalResult. Otherwise it is printed immediately.
     */
    public static void addResponseToPayloadHandlerIfExists(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
            Object response) throws IOException {
        FabricResponseManager responseManager = (FabricResponseManager) RequestUtils.getAttribute(httpServletRequest, "RESPONSE_MANAGER");
        if (responseManager != null) {
            LOGGER.debug("Adding middleware response to the ResponsePayloadHandler.");
            StreamWriter streamWriter = (StreamWriter) responseManager.getPayloadHandler();
            // The response's current character encoding is captured now, together with the
            // response object.
            streamWriter.setMiddlewareResponse(new ResponseData(response, httpServletResponse.getCharacterEncoding()));
        }
        else {
            LOGGER.debug("Writing the response using print writer from http servlet response.");
            httpServletResponse.getWriter().print(response);
        }
    }
}
