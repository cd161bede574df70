/*
 * Gathers input parameters, headers, attributes and a session map for one service call, then
 * builds a DataControllerRequest from them (a new one, or a clone of the caller's request) and
 * runs it through the DataController. The result comes back as a JSON string, a buffered entity, a
 * parsed value, a Result or a consumer callback. Each invocation starts a FabricTimer and a
 * MetricsBean named appId-serviceId-version-custom and closes it in a finally block. The maps,
 * session, token, cache director and request id must be set before invoking. The session map is
 * iterated without a null check.
 */
package com.solvavo.middleware.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.wellato.rdbms.transaction.TransactionInfo;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.appservices.common.util.OnlineResponseFormatter;
import com.solvavo.middleware.appservices.common.util.ResponseFormatterPropertiesContainter;
import com.solvavo.middleware.appservices.common.util.SimpleResponseFormatter;
import com.solvavo.middleware.appservices.custom.processors.exception.FabricCustomCodeException;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerRequestFactory;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerResponseImpl;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.monitoring.MonitoringProperties;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.IdentityUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * Holds the header and input parameters and the attributes of a service invocation made through
 * {@link ServicesManager}.
 *
 */
public class ServiceRequestImpl implements ServiceRequest {

    /**
     * Refreshed from the caller's request at each consumer-style invocation and handed to
     * createDCR; stays null when there is no caller request.
     */
    private Map<String, Cookie> cookies;
    /**
     * The caller's request: cloned by invokeServiceAndGetResult, and given the error result when a
     * call fails; prepareObjectServiceResponse creates and stores one if it is still null.
     */
    private DataControllerRequest dcrRequest;
    private DataControllerResponse dcrResponse;
    private Map<String, Object> inputMap = new HashMap<>();
    private Map<String, Object> headerMap = new HashMap<>();
    /**
     * Read for the response-formatting flag and the gateway wrapper key, and passed downstream
     * inside a RequestAttributesHolder.
     */
    private Map<String, Object> attributesMap = new HashMap<>();
    /**
     * Supplies the app cache attached to new requests and the gateway config used when an
     * authorization token is set.
     */
    private final TenantBean<AppCache> tenantBean;
    private String operation;
    /**
     * Copied entry by entry into the session of every request this class builds.
     */
    private Map<String, Object> session;
    /**
     * Holds the response of the most recent generic invokeService call; each call overwrites it.
     */
    private DataControllerResponse responseDCR;
    private CacheDirector cacheDirector;
    private String authorizationToken;
    private String requestId;
    private String parentServiceName;
    /**
     * When non-null and the formatting flag is true, JSON results are reformatted as object
     * service responses.
     */
    private String objectId;
    /**
     * Attached under TransactionInfo on every request from getOrCreateDCRequest, even when null.
     */
    private TransactionInfo dbTransactionInfo;

    /**
     * createDCR and addGatewayObjToDCRequest dereference this bean, so it must be non-null for
     * them to run.
     */
    public ServiceRequestImpl(TenantBean<AppCache> tenantBean) {
        this.tenantBean = tenantBean;
    }

    /**
     * @return the inputMap
     */
    @Override
    public Map<String, Object> getInputMap() {
        return inputMap;
    }

    /**
     * @param inputMap the inputMap to set
     */
    @Override
    public void setInputMap(Map<String, Object> inputMap) {
        // The appID and serviceID entries are read only at invocation time; a missing key becomes
        // the string "null".
        this.inputMap = inputMap;
    }

    /**
     * @return the headerMap
     */
    @Override
    public Map<String, Object> getHeaderMap() {
        return headerMap;
    }

    /**
     * @param headerMap the headerMap to set
     */
    @Override
    public void setHeaderMap(Map<String, Object> headerMap) {
        // When an authorization token is set, the lowercase authorization header is written into
        // this map, so it must accept puts.
        this.headerMap = headerMap;
    }

    /**
     * @return the attributesMap
     */
    public Map<String, Object> getAttributesMap() {
        return attributesMap;
    }

    /**
     * @param attributesMap the attributesMap to set
     */
    public void setAttributesMap(Map<String, Object> attributesMap) {
        this.attributesMap = attributesMap;
    }

    /**
     * @return the dcrequest
     */
    @Override
    public DataControllerRequest getDCRequest() {
        return dcrRequest;
    }

    /**
     * When set, its cookies are reused, invokeServiceAndGetResult clones it, and failures leave
     * their error result on it.
     */
    public void setDcrRequest(DataControllerRequest dcrRequest) {
        this.dcrRequest = dcrRequest;
    }

    /**
     * @return dcrResponse
     */
    @Override
    public DataControllerResponse getDcrResponse() {
        return dcrResponse;
    }

    public void setDcrResponse(DataControllerResponse dcrResponse) {
        this.dcrResponse = dcrResponse;
    }

    /**
     * @return operation
     */
    @Override
    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public CacheDirector getCacheDirector() {
        return cacheDirector;
    }

    @Override
    public void setCacheDirector(CacheDirector cacheDirector) {
        this.cacheDirector = cacheDirector;
    }

    @Override
    public String getAuthorizationToken() {
        return authorizationToken;
    }

    @Override
    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public String getParentServiceName() {
        return parentServiceName;
    }

    /**
     * Recorded as the parent service name in the timer info of each invocation.
     */
    void setParentServiceName(String parentServiceName) {
        this.parentServiceName = parentServiceName;
    }

    void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    @Override
    public String invokeServiceAndGetJson() throws MiddlewareException {
        // Absent means false; a present value must be a Boolean, because it is cast directly.
        final boolean isFormattingRequired = (boolean) attributesMap.getOrDefault(
                "KONY_SERVER_INTERNAL_APPLY_RESPONSE_FORMATTING", false);
        // The reformatting branch needs both an objectId and the flag; otherwise the raw
        // chunkedresults_json value is returned unchanged.
        return objectId != null && isFormattingRequired
                ? prepareObjectServiceResponse(invokeService(false))
                : invokeService(false);
    }

    @Override
    public BufferedHttpEntity invokePassThroughServiceAndGetEntity() throws MiddlewareException {
        // Pass-through mode keeps the raw entity and, on failure, writes nothing back to the
        // caller's request.
        return invokeService(true);
    }

    @Override
    public <R> R invokePassThroughServiceAndGetEntity(Function<InputStream, R> typeParser) throws MiddlewareException {
        try {
            // The stream parser maps the entity and the UTF-8 charset name to an InputStream, and
            // typeParser then converts that stream into R.
            return TypeParser.getStreamParser().andThen(typeParser)
                    .apply(invokeService(true), StandardCharsets.UTF_8.name());
        } catch (MobileFabricRuntimeException e) {
            // Runtime parsing failures are rethrown as a checked custom-code exception carrying
            // CUSTOM_CODE_PARSER_EXCEPTION.
            throw new FabricCustomCodeException(e, Opstatus.CUSTOM_CODE_PARSER_EXCEPTION, e.getMessage());
        }
    }

    @Override
    public Result invokeServiceAndGetResult() throws MiddlewareException {
        // Clones the caller's request when one exists, so parameters and attributes set here do
        // not leak back into it.
        final DataControllerRequest dataControllerRequest = getOrCreateDCRequest(true);
        addSessionMapToDcrSession(dataControllerRequest.getSession());
        final DataControllerResponse dataControllerResponse = new DataControllerResponseImpl();
        // With no appID or serviceID in the input map these become "null", giving a timer name
        // such as null-null-null-custom.
        String appId = String.valueOf(getInputMap().get("appID"));
        String serviceId = String.valueOf(getInputMap().get("serviceID"));
        Object serviceVersion = getHeaderMap().get("X-Kony-API-Version");
        dataControllerRequest.addRequestParam_("appID", appId);
        dataControllerRequest.addRequestParam_("serviceID", serviceId);
        // Written even when null, so the clone always carries the version key taken from this
        // request's headers.
        dataControllerRequest.getHeaderMap().put("X-Kony-API-Version", serviceVersion);
        final DataController dc = DataController.InstanceManager.getInstance();
        String timerName = getTimerName(appId, serviceId, serviceVersion);
        MetricsBean metricsBean = prepareMetricsBeanAndSetInRequest(dataControllerRequest, timerName);
        FabricTimer fabricTimer = prepareTimerInfoAndStartTimer(appId, serviceId, serviceVersion, timerName);
        try {
            // Calls the ServiceDelegator processor directly instead of processDataRequest, and the
            // Result is read from the "results" attribute that processor leaves.
            Processor processor = dc.getProcessor("ServiceDelegator");
            processor.execute(dataControllerRequest, dataControllerResponse);
        } catch (ProcessorException e) {
            // Only ProcessorException marks the timer as failed; other exceptions still close the
            // timer through the finally block.
            fabricTimer.markAsError();
            if (getDCRequest() != null) {
                Result result = handleException(dataControllerRequest, e);
                // The error result goes onto the caller's original request, not the clone, so the
                // caller can read it under "results".
                getDCRequest().setAttribute("results", result);
            }
            throw e;
        } finally {
            MonitoringUtils.closeTimerAndUpdateInternalDurationManually(fabricTimer, metricsBean);
        }
        // Returns null if the processor stored no "results" attribute.
        return (Result) dataControllerRequest.getAttribute("results");
    }

    @Override
    public void invokeService(BiConsumer<DataControllerRequest, DataControllerResponse> responseConsumer)
            throws MiddlewareException {
        // Always runs in pass-through mode, so failures leave no JSON error on the caller's
        // request.
        invokeService(true, responseConsumer);
    }

    public Map<String, Object> getSessionMap() {
        return session;
    }

    public void setSession(Map<String, Object> session) {
        this.session = session;
    }

    public TransactionInfo getDbTransactionInfo() {
        return dbTransactionInfo;
    }

    public void setDbTransactionInfo(TransactionInfo dbTransactionInfo) {
        this.dbTransactionInfo = dbTransactionInfo;
    }

    private void addSessionMapToDcrSession(Session session) {
        // Runs after the request is built or cloned, so session entries set here override matching
        // keys already present.
        getSessionMap().forEach((sessionAttributeKey, sessionAttributeValue) ->
                session.setAttribute(sessionAttributeKey, sessionAttributeValue));
    }

    private <T> T invokeService(Boolean isPassthrough) throws MiddlewareException {

        // Captures the response in a field because the lambda cannot assign a local variable.
        BiConsumer<DataControllerRequest, DataControllerResponse> responseConsumer = (
                dcr, dcresponse) -> responseDCR = dcresponse;
        // Invoking Service
        invokeService(isPassthrough, responseConsumer);
        // Unchecked cast: the JSON path gets a String and the pass-through path a
        // BufferedHttpEntity from the same attribute.
        return (T) responseDCR.getAttribute("chunkedresults_json");
    }

    private void invokeService(Boolean isPassthrough,
            BiConsumer<DataControllerRequest, DataControllerResponse> responseConsumer) throws MiddlewareException {
        // Must run before getOrCreateDCRequest, because createDCR reads these cookies.
        setCookies(getDCRequest() != null ? getDCRequest().getCookies() : null);
        // False means a fresh request is always built from the maps, never a clone.
        DataControllerRequest dataControllerRequest = getOrCreateDCRequest(false);
        addSessionMapToDcrSession(dataControllerRequest.getSession());
        RequestAttributesHolder attributesHolder = new RequestAttributesHolder();
        attributesHolder.setAttribMap(getAttributesMap());
        dataControllerRequest.setAttribute("requestAttributesHolder", attributesHolder);
        DataControllerResponse dataControllerResponse = new DataControllerResponseImpl();
        DataController dc = DataController.InstanceManager.getInstance();
        String appId = String.valueOf(getInputMap().get("appID"));
        String serviceId = String.valueOf(getInputMap().get("serviceID"));

        Object serviceVersion = getHeaderMap().get("X-Kony-API-Version");

        String timerName = getTimerName(appId, serviceId, serviceVersion);

        MetricsBean metricsBean = prepareMetricsBeanAndSetInRequest(dataControllerRequest, timerName);

        FabricTimer fabricTimer = prepareTimerInfoAndStartTimer(appId, serviceId, serviceVersion, timerName);

        try {
            // The DataControllerResponseImpl created above is replaced on success; it survives
            // only on failure, where ResultToJSON.convert uses it.
            dataControllerResponse = dc.processDataRequest(dataControllerRequest);
        } catch (ControllerException e) {
            fabricTimer.markAsError();
            // Only non-pass-through calls with a caller request get the error, converted to JSON
            // under chunkedresults_json, so the caller reads failures where successes appear.
            if (isPassthrough == false && getDCRequest() != null) {
                Result result = handleException(dataControllerRequest, e);
                getDCRequest().setAttribute("chunkedresults_json",
                        ResultToJSON.convert(result, dataControllerResponse));
            }
            throw e;
        } finally {
            MonitoringUtils.closeTimerAndUpdateInternalDurationManually(fabricTimer, metricsBean);
        }


        // The consumer runs only after a successful call, after the finally block has closed the
        // timer.
        responseConsumer.accept(dataControllerRequest, dataControllerResponse);
    }

    private DataControllerRequest getOrCreateDCRequest(Boolean useAvailableDCR) throws MiddlewareException {
        DataControllerRequest dataControllerRequest = null;
        // A clone is used only when asked for and a caller request exists; otherwise createDCR
        // builds one from the maps.
        dataControllerRequest = ((useAvailableDCR) && (getDCRequest() != null)) ?
                getDCRequest().clone() : createDCR();
        // Copy the gateway wrapper from the attributes map onto the request, if one is present
        if (isGatewayWrapperAvailableInAttributeMap()) {
            // For a new request this repeats what createDCR already did; for a clone it adds the
            // wrapper the clone may lack.
            dataControllerRequest.setAttribute("gatewaywrapperobject", attributesMap.get("gatewaywrapperobject"));
        }
        if (getAuthorizationToken() != null) {
            // Runs after the attribute-map wrapper is copied, so a token-based wrapper overwrites
            // it under the same key.
            addGatewayObjToDCRequest(dataControllerRequest, getAuthorizationToken());
        }
        dataControllerRequest.setAttribute("TransactionInfo", dbTransactionInfo);
        dataControllerRequest.setAttribute("cacheDirector", getCacheDirector());
        return dataControllerRequest;
    }

    private boolean isGatewayWrapperAvailableInAttributeMap() {
        return attributesMap.containsKey("gatewaywrapperobject");
    }

    private Map<String, Cookie> getCookies() {
        return cookies;
    }

    private void setCookies(Map<String, Cookie> cookies) {
        this.cookies = cookies;
    }

    private Result handleException(DataControllerRequest dataControllerRequest, MiddlewareException e) {
        // Reuses a Result left by downstream code under ResultOnException, so partial data
        // survives; otherwise starts from an empty Result.
        Result result = dataControllerRequest.getAttribute("ResultOnException") != null ?
                (Result) dataControllerRequest.getAttribute("ResultOnException") : new Result();
        ExceptionUtil.addErrorAttributes(result, e);
        return result;
    }

    private DataControllerRequest createDCR() throws MiddlewareException {
        // Built from the current input and header maps plus the cookies taken from the caller's
        // request.
        DataControllerRequest dataControllerRequest = DataControllerRequestFactory.newInstance(getInputMap(),
                getHeaderMap(),
                null,
                getCookies());
        // Adding required internal objects in dcr request attribute map
        dataControllerRequest.setAttribute("tenantBean", tenantBean);
        // Stores the tenant's app cache under appregistry_Cache alongside the tenant bean itself.
        dataControllerRequest.setAttribute("appregistry_Cache", tenantBean.getAppCache());
        if (isGatewayWrapperAvailableInAttributeMap()) {
            dataControllerRequest.setAttribute("gatewaywrapperobject", attributesMap.get("gatewaywrapperobject"));
        }
        // Adding Gateway obj and updating the required header attributes
        if (getAuthorizationToken() != null) {
            addGatewayObjToDCRequest(dataControllerRequest, getAuthorizationToken());
        }
        return dataControllerRequest;
    }

    // Adding Gateway obj and updating the required header attributes
    private void addGatewayObjToDCRequest(DataControllerRequest dataControllerRequest, String authorizationKey) throws MiddlewareException {
        // The gateway config comes from the tenant bean through the cache director, so the cache
        // director should be set before a token is used.
        GatewayConfig gateWayConfig = tenantBean.getGatewayConfig(getCacheDirector());
        MBAASGateWayWrapper wrapper = IdentityUtils.initAndGetGatewayWrapper(authorizationKey, getRequestId(), gateWayConfig);
        dataControllerRequest.setAttribute("gatewaywrapperobject", wrapper);
        // The header key is stored lowercased, as x-kony-authorization, in this request's header
        // map.
        getHeaderMap().put(StringUtils.lowerCase("X-Kony-Authorization"), authorizationKey);
    }

    private String getTimerName(String appId, String serviceId, Object serviceVersion) {
        // For example, app1, svcA and version 2 give app1-svcA-2-custom; a missing version gives
        // app1-svcA-null-custom.
        return appId + "-" + serviceId + "-" + serviceVersion + "-custom";
    }

    private MetricsBean prepareMetricsBeanAndSetInRequest(DataControllerRequest dataControllerRequest, String timerName) {
        // Reuses a MetricsBean already on the request when there is one, so parent metrics
        // accumulate into it.
        MetricsBean metricsBean = MonitoringUtils.getMetricsBeanFromRequestIfNotNullElseDefault(dataControllerRequest);
        metricsBean.setParentTimerName(timerName);
        metricsBean.setServiceName(dataControllerRequest.getParameter("serviceID"));
        // An svcgroup set earlier is kept; only a missing one is filled from the current_appID
        // parameter.
        if (metricsBean.getParam("svcgroup") == null) {
            metricsBean.addParam("svcgroup", dataControllerRequest.getParameter("current_appID"));
        }
        dataControllerRequest.setAttribute("metricsBean", metricsBean);
        return metricsBean;
    }

    private FabricTimer prepareTimerInfoAndStartTimer(String appId, String serviceId, Object serviceVersion, String timerName) {
        Map<String, String> additionalTimerInfo = new HashMap<>();
        // The service-name entry gets appId and the operation-name entry gets serviceId, while
        // category, type and verb are all the fixed label "Service Manager".
        additionalTimerInfo.put(MonitoringProperties.SERVICE_NAME.getName(), appId);
        additionalTimerInfo.put(MonitoringProperties.SERVICE_VERSION.getName(), String.valueOf(serviceVersion));
        additionalTimerInfo.put(MonitoringProperties.OPERATION_NAME.getName(), serviceId);
        additionalTimerInfo.put(MonitoringProperties.SERVICE_CATEGORY.getName(), "Service Manager");
        additionalTimerInfo.put(MonitoringProperties.SERVICE_TYPE.getName(), "Service Manager");
        additionalTimerInfo.put(MonitoringProperties.VERB.getName(), "Service Manager");
        additionalTimerInfo.put(MonitoringProperties.PARENT_SERVICE_NAME.getName(), parentServiceName);
        // The timer is started here and is closed by the caller's finally block through
        // MonitoringUtils.
        return FabricTimer.startNew(FabricTimerCategory.SERVICE, timerName, null, additionalTimerInfo);
    }

    private String prepareObjectServiceResponse(Object response) throws MiddlewareException {
        // The created request is stored in the field, so later calls and getDCRequest see the same
        // instance.
        if (dcrRequest == null) {
            dcrRequest = createDCR();
        }
        // operationId and objectID are added as parameters because the formatter reads them from
        // the request.
        dcrRequest.addRequestParam_("operationId", operation);
        dcrRequest.addRequestParam_("objectID", objectId);
        try {
            // Only JsonSyntaxException is translated below; valid JSON that is not an object fails
            // in getAsJsonObject and propagates unchanged.
            JsonObject json = new JsonParser().parse(response.toString()).getAsJsonObject();
            ApplicationMetadata appMetadata = ObjectServiceUtil.getApplicationMetadataFromDataControllerRequest(dcrRequest);
            ResponseFormatterPropertiesContainter container = new ResponseFormatterPropertiesContainter();
            // Object metadata is looked up by objectId, so objectId must be known to the
            // application metadata.
            container.withDefaultProperties(
                    dcrRequest, appMetadata, appMetadata.getObjectMetadata(objectId), json, operation);

            SimpleResponseFormatter formatter = new SimpleResponseFormatter();
            return OnlineResponseFormatter.processResponse(formatter, container).toString();
        } catch (JsonSyntaxException e) {
            throw new FabricCustomCodeException(e, Opstatus.PROCESSOR_JSON_SYNTAX_ERROR, e.getMessage());
        }
    }
}
