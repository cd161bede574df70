/*
 * Holds the state of one object-service call and turns it into a fabric request chain that it then
 * runs. Callers fill the servlet request and response, the input, header, attribute and session
 * maps, the operation, object id, payload, OData parameters and processor info through setters.
 * The getters hand back the stored maps themselves, so callers and this class share them.
 * validateMandatoryParams makes sure a request and response exist. invokeService then builds a
 * RequestContext, starts a service timer, copies payload and query parameters into the
 * FabricRequestManager, and builds a chain with any configured post-processors. It runs that chain
 * directly or behind configured pre-processors and closes the timer in a finally block.
 */
package com.solvavo.middleware.api;

import com.google.gson.JsonObject;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.wellato.rdbms.transaction.TransactionInfo;
import com.solvavo.commons.xss.XSSValidator;
import com.solvavo.middleware.api.processor.FabricRequestChain;
import com.solvavo.middleware.api.processor.impl.FabricPreprocessorsChain;
import com.solvavo.middleware.api.processor.impl.ProcessorInfo;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.custom.processors.exception.FabricCustomCodeException;
import com.solvavo.middleware.appservices.custom.processors.util.ObjectServicePreProcessorUtil;
import com.solvavo.middleware.common.XSSFilter;
import com.solvavo.middleware.common.objectservice.ObjectServicePostProcessor;
import com.solvavo.middleware.common.objectservice.ObjectServicePreProcessor;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessorInfo;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.ObjectServicesException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.monitoring.MonitoringProperties;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.request.builder.ObjectsUriContext;
import com.solvavo.middleware.request.builder.PayloadParserUtil;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.builder.UriContext;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.FabricRuntimeExceptionUtil;
import com.solvavo.middleware.utilities.RequestUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class ObjectServiceInvokerHelper {

    private static final Logger LOGGER = Logger.getLogger(ObjectServiceInvokerHelper.class);

    private HttpServletRequest httpServletRequest;

    private HttpServletResponse httpServletResponse;

    /**
     * Read by key "appID" and "serviceID"; String.valueOf turns a missing entry into the text
     * "null" rather than failing.
     */
    private Map<String, Object> inputMap = new HashMap<>();
    /**
     * Must hold "X-Kony-API-Version", because getRequestContext calls toString on that entry, and
     * every value must be a String, because addHeaderAndSessionInRequest casts each one.
     */
    private Map<String, Object> headerMap = new HashMap<>();
    /**
     * getRequestData places this same map on the servlet request under "requestAttributesHolder".
     */
    private Map<String, Object> attributesMap = new HashMap<>();

    private final TenantBean<AppCache> tenantBean;

    private String operation;

    /**
     * Has no default value, and addHeaderAndSessionInRequest iterates it, so it must be set before
     * that call.
     */
    private Map<String, Object> session;

    private CacheDirector cacheDirector;

    private String authorizationToken;

    private String requestId;

    private String parentServiceName;

    /**
     * Used as the second segment of the ObjectsUriContext and as the operation name in the service
     * timer's extra info.
     */
    private String objectId;

    private TransactionInfo dbTransactionInfo;

    /**
     * A request processor name selects the pre-processor path in invokeService; a response
     * processor name makes createFabricRequestChain load post-processors.
     */
    private ProcessorInfo processorInfo;

    private JsonObject payload;

    /**
     * Its entries become query parameters only for the get and delete operations.
     */
    private Map<String, String> oDataFilter;

    /**
     * The tenant bean cannot be replaced later and supplies the app cache to every RequestContext
     * built here.
     */
    public ObjectServiceInvokerHelper(TenantBean<AppCache> tenantBean) {
        this.tenantBean=tenantBean;
    }

    /**
     * @return the oDataParam
     */
    public Map<String, String> getODataParam() {
        return oDataFilter;
    }

    /**
     * @param oDataParam the oDataParam to set
     */
    public void setODataParam(Map<String, String> oDataParam) {
        this.oDataFilter = oDataParam;
    }

    /**
     * @return the jsonPayload
     */
    public JsonObject getPayload() {
        return payload;
    }

    /**
     * @param jsonPayload the jsonPayload to set
     */
    public void setPayload(JsonObject jsonPayload) {
        this.payload = jsonPayload;
    }

    /**
     * Returns a session map that contains the user defined session attributes
     * 
     * @return the session
     */
    public Map<String, Object> getSessionMap() {
        return session;
    }

    /**
     * Sets the session to be used by the custom executors or policies
     * 
     * @param session
     *            the session to set
     */
    public void setSession(Map<String, Object> session) {
        this.session = session;
    }

    public TransactionInfo getDbTransactionInfo() {
        return dbTransactionInfo;
    }

    public void setDbTransactionInfo(TransactionInfo dbTransactionInfo) {
        this.dbTransactionInfo = dbTransactionInfo;
    }

    public TenantBean<AppCache> getTenantBean() {
        return tenantBean;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * @return the Map<String, Object> inputMap
     */
    public Map<String, Object> getInputMap() {
        return inputMap;
    }

    /**
     * @param inputMap
     *            the input map to set
     */
    public void setInputMap(Map<String, Object> inputMap) {
        this.inputMap = inputMap;
    }

    /**
     * @return the Map<String, Object> headerMap
     */
    public Map<String, Object> getHeaderMap() {
        return headerMap;
    }

    /**
     * @param headerMap
     *            the header map to set
     */
    public void setHeaderMap(Map<String, Object> headerMap) {
        this.headerMap = headerMap;
    }

    public Map<String, Object> getAttributesMap() {
        return attributesMap;
    }

    public void setAttributesMap(Map<String, Object> attributesMap) {
        this.attributesMap = attributesMap;
    }

    /**
     * @return the operation
     */
    public String getOperation() {
        return operation;
    }

    /**
     * @param operation
     *            the operation to set
     */
    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * @return the cacheDirector
     */
    public CacheDirector getCacheDirector() {
        return cacheDirector;
    }

    /**
     * @param cacheDirector
     *            the cacheDirector to set
     */
    public void setCacheDirector(CacheDirector cacheDirector) {
        this.cacheDirector = cacheDirector;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public String getParentServiceName() {
        return parentServiceName;
    }

    void setParentServiceName(String parentServiceName) {
        this.parentServiceName = parentServiceName;
    }
    
    void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public ProcessorInfo getProcessorInfo() {
        return processorInfo;
    }

    public void setProcessorInfo(ProcessorInfo processorInfo) {
        this.processorInfo = processorInfo;
    }

    public HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }

    public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
    }

    public HttpServletResponse getHttpServletResponse() {
        return httpServletResponse;
    }

    public void setHttpServletResponse(HttpServletResponse httpServletResponse) {
        this.httpServletResponse = httpServletResponse;
    }

    /**
     * Creates request context
     * 
     * @return RequestContext
     */
    protected RequestContext getRequestContext() {
        // A new context is built on each call, so repeated calls give separate objects that carry
        // the same values.
        RequestContext requestContext = new RequestContext();
        String appId = String.valueOf(getInputMap().get("appID"));
        String serviceId = String.valueOf(getInputMap().get("serviceID"));
        Object serviceVersion = getHeaderMap().get("X-Kony-API-Version");
        requestContext.setServiceCategory("ObjectService");
        requestContext.setAppId(appId);
        requestContext.setServiceId(serviceId);
        // This throws if the header map lacks "X-Kony-API-Version".
        requestContext.setApiVersion(serviceVersion.toString());
        requestContext.setObjectId(getObjectId());
        requestContext.setDefaultOperation(getOperation());
        requestContext.setObjectLevelCall(true);
        requestContext.setAppCache(getTenantBean().getAppCache());
        requestContext.setRequestedMethod(getOperation());
        requestContext.setTenantBean(getTenantBean());

        // The only thing taken from a context already on the request under "requestcontext" is its
        // gateway wrapper; everything else comes from this helper.
        RequestContext parentContext = (RequestContext) RequestUtils.getAttribute(getHttpServletRequest(),
                "requestcontext");
        if (parentContext != null) {
            requestContext.setGateWayWrapper(parentContext.getGateWayWrapper());
        }
        return requestContext;
    }

    protected RequestData getRequestData(RequestContext requestContext) throws MiddlewareException {

        HttpServletRequest request = getHttpServletRequest();
        // This value is replaced whenever parsing succeeds; it is returned as is only if the
        // failure call does not throw.
        RequestData requestData = (RequestData) request.getAttribute("requestdata");
        String appId = String.valueOf(getInputMap().get("appID"));
        XSSValidator xssValidator = (XSSValidator) request.getAttribute("xssValidator");
        UriContext uriContext = new ObjectsUriContext(new String[] {appId, getObjectId()});
        // These three attributes are set before parsing starts, so they stay on the request even
        // when parsing fails.
        RequestUtils.setAttribute(request, "requestAttributesHolder", getAttributesMap());
        RequestUtils.setAttribute(request, "TransactionInfo", getDbTransactionInfo());
        RequestUtils.setAttribute(request, "cacheDirector", getCacheDirector());
        try {
            // A validator already stored on the request under "xssValidator" is reused; without
            // one, a new validator is built from the AntiSamy policy that XSSFilter loads.
            xssValidator = null != xssValidator ? xssValidator : new XSSValidator(XSSFilter.loadAntiSamyFile());
            HttpServletResponse response = getHttpServletResponse();
            requestData = PayloadParserUtil.getRequestDataByParsingPayload(request, response, xssValidator, uriContext,
                    requestContext);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Exception occurred while processing request data.", e);
            // Any parse or validator failure is logged and reported with the
            // CHAIN_PROCESSING_FAILED status.
            FabricRuntimeExceptionUtil.throwFabricRuntimeException(Opstatus.CHAIN_PROCESSING_FAILED, e, new Object[0]);
        }
        return requestData;
    }

    /**
     * 
     * @param requestContext
     * @param fabricRequestManager
     */
    protected void updatePayloadAndQueryParam(RequestContext requestContext,
            FabricRequestManager fabricRequestManager) {
        // For every operation except get (matched case-insensitively), the context's raw JSON
        // replaces the manager's payload, but only when raw JSON is present.
        if (!OperationEnum.get.name().equalsIgnoreCase(getOperation()) && requestContext.getRawJson() != null) {
            fabricRequestManager.getPayloadHandler().updatePayloadAsJson(requestContext.getRawJson());
        }

        // A get with no payload receives an empty JSON object; for example, operation "GET" with a
        // null payload gives {}.
        if (OperationEnum.get.name().equalsIgnoreCase(getOperation()) && getPayload() == null) {
            fabricRequestManager.getPayloadHandler().updatePayloadAsJson(new JsonObject());
        }

        // Each OData entry is added as a query parameter, only for get or delete; for example,
        // {"$filter":"x"} on "delete" adds one parameter.
        if (getODataParam() != null && (OperationEnum.get.name().equalsIgnoreCase(getOperation())
                || OperationEnum.delete.name().equalsIgnoreCase(getOperation()))) {
            getODataParam().forEach((k, v) -> fabricRequestManager.getQueryParamsHandler().addParameter(k, v));
        }
    }

    /**
     * Adds header and session including token to fabricRequestManager
     * 
     * @param fabricRequestManager
     */
    protected void addHeaderAndSessionInRequest(FabricRequestManager fabricRequestManager) {
        // The token is written into the shared header map under the lower-cased key
        // "x-kony-authorization", so the caller's map gains that entry too.
        if (getAuthorizationToken() != null) {
            getHeaderMap().put(StringUtils.lowerCase("X-Kony-Authorization"), getAuthorizationToken());
        }
        getHeaderMap().forEach((headerKey, headerValue) -> fabricRequestManager.getHeadersHandler()
                .addHeader(headerKey, (String) headerValue));
        // Each session entry becomes a session attribute of the manager; a null session map makes
        // this line throw.
        getSessionMap().forEach(
                (sessionKey, sessionValue) -> fabricRequestManager.getSessionHandler().setAttribute(sessionKey,
                        sessionValue));
    }

    /**
     * Creates fabric chain
     * 
     * @param fabricRequestManager
     * @param fabricResponseManager
     * @param requestContext
     * @return
     * @throws MiddlewareException
     */
    protected FabricRequestChain createFabricRequestChain(FabricRequestManager fabricRequestManager,
            FabricResponseManager fabricResponseManager, RequestContext requestContext) throws MiddlewareException {
        // Starts as an empty queue, so the chain always receives a queue even when no
        // post-processor is configured.
        Queue<ObjectServicePostProcessor> requestPostProcessors = new LinkedList<>();
        if (null != processorInfo && null != getProcessorInfo().getResponseProcessorName()){
            String serviceId = requestContext.getServiceId();
            LOGGER.D().debugLog(Logger.T, "Postprocessor configured for the service :{}",serviceId);
            try {
                requestPostProcessors = ObjectServicePreProcessorUtil
                        .getPrePostProcessors(serviceId, getProcessorInfo().getResponseProcessorName(), processorInfo);
            } catch (Exception e) {
                // Any failure while loading post-processors is wrapped as CHAIN_PROCESSING_FAILED,
                // with the cause passed as the message argument.
                throw new MiddlewareException(Opstatus.CHAIN_PROCESSING_FAILED, new Object[]{e});
            }
        }
        // The chain receives this helper as well as both managers and the context.
        return new ObjectServiceInvokerChainImpl(getHttpServletRequest(), getHttpServletResponse(),
                fabricRequestManager, fabricResponseManager, requestPostProcessors, requestContext, this);
    }

    /**
     * Validates service mandatory params required by custom receivers
     * 
     * @param request
     * @throws MiddlewareException
     */
    protected void validateMandatoryParams(HttpServletRequest request) throws MiddlewareException {
        // Request data is read only when a request exists; it can supply the response when the
        // helper has none.
        RequestData requestData = null != request ? (RequestData) request.getAttribute("requestdata") : null;
        HttpServletResponse response = getHttpServletResponse();
        if (null != requestData && null == response) {
            // Inside this branch the helper holds no response, so the response is always taken
            // from the request data, then stored for the later steps.
            response = null == getHttpServletResponse() ? requestData.getAndRemoveHttpServletResponse() : getHttpServletResponse();
            setHttpServletResponse(response);
        }
        // The context is built before the check so that its app id can go into the error.
        RequestContext requestContext = getRequestContext();
        // Fails with SERVICES_MANAGER_OBJECT_SERVICE_PROCESSING_FAILED when the request is missing
        // or no response could be found.
        if (null == request || null == response) {
            throw new ObjectServicesException(Opstatus.SERVICES_MANAGER_OBJECT_SERVICE_PROCESSING_FAILED,
                    requestContext.getAppId());
        }

    }

    /**
     * Runs the object-service call; the caller must have set the request, response, header map
     * (with the API version) and session beforehand.
     */
    protected void invokeService(FabricRequestManager fabricRequestManager,
            FabricResponseManager fabricResponseManager) throws MiddlewareException {

        // 1)Derive required params from the invocation
        RequestContext requestContext = getRequestContext();
        // MetricsBean from the request, or a new one
        MetricsBean metricsBean = null != getHttpServletRequest().getAttribute("metricsBean")
                ? (MetricsBean) getHttpServletRequest().getAttribute("metricsBean") : new MetricsBean();
        // The timer starts before the payload update and chain construction, so its duration
        // covers those steps as well as the execution.
        FabricTimer fabricTimer = prepareTimerInfoAndStartTimer(requestContext);

        // 2)Update fabric manager with payload and query params from the rawJson
        updatePayloadAndQueryParam(requestContext, fabricRequestManager);

        // 3)Construct fabric chain with fabricRequestManager and FabricResponseManager
        FabricRequestChain requestChain = createFabricRequestChain(fabricRequestManager, fabricResponseManager,
                requestContext);

        // 4)Execute the chain
        try {
            // A configured request processor name sends the chain through the pre-processors;
            // otherwise the chain runs by itself.
            if (getProcessorInfo() != null && getProcessorInfo().getRequestProcessorName() != null) {
                executePreprocessor(fabricRequestManager, fabricResponseManager, requestChain);
            } else {
                requestChain.execute();
            }
        } finally {
            // Runs even when execution throws, recording the duration into the metrics bean from
            // the request, or into the fresh one built above.
            MonitoringUtils.closeTimerAndUpdateInternalDurationManually(fabricTimer, metricsBean);
        }
    }

    /**
     * Wraps the given chain in a FabricPreprocessorsChain built from the processors configured for
     * the input's serviceID and runs it.
     */
    private void executePreprocessor(FabricRequestManager fabricRequestManager,
            FabricResponseManager fabricResponseManager, FabricRequestChain requestChain) throws MiddlewareException {
        FabricPreprocessorsChain fabricRequestChainMain = null;
        // The metrics timer is closed when the try block ends, whether it returns or throws.
        try (AutoCloseable timer = MonitoringUtils.createMetricsTimerFromHttpRequest(getHttpServletRequest(),
                PrePostProcessorInfo.OBJECT_SERVICE_PRE_PROCESSOR.getTimerCategory(),
                PrePostProcessorInfo.OBJECT_SERVICE_PRE_PROCESSOR.getMetricsTimerName())) {
            LOGGER.D().debugLog(Logger.T, "Preprocessor configured for the service :{}",getInputMap().get("appID"));
            Queue<ObjectServicePreProcessor> requestPreprocessors = ObjectServicePreProcessorUtil
                    .getPrePostProcessors(String.valueOf(getInputMap().get("serviceID")),
                            getProcessorInfo().getRequestProcessorName(), getProcessorInfo());
            fabricRequestChainMain = new FabricPreprocessorsChain(fabricRequestManager, fabricResponseManager,
                    requestChain, requestPreprocessors);
            fabricRequestChainMain.execute();
        } catch (Throwable e) {
            LOGGER.E().errorLog(Logger.T, "Exception occurred while executing pre processor.", e);
            // Names the pre-processor class that failed, or an empty string when the failure
            // happened before the preprocessor chain was built.
            throw new FabricCustomCodeException(e,
                    Opstatus.CUSTOM_CODE_REQUEST_PROCESSOR_EXECUTION_FAILED,
                    null != fabricRequestChainMain ? fabricRequestChainMain.getFailedPreProcessorClass() : "");
        }
    }

    /**
     * For example, appId "bank" with version "1.0" and objectId "Accounts" gives service name
     * "bank", version "1.0" and operation name "Accounts"; category, type and verb are always
     * "Service Manager".
     */
    private FabricTimer prepareTimerInfoAndStartTimer(RequestContext requestContext) {
        Map<String, String> additionalTimerInfo = new HashMap<>();
        additionalTimerInfo.put(MonitoringProperties.SERVICE_NAME.getName(), requestContext.getAppId());
        // String.valueOf stores the text "null" when no API version is set.
        additionalTimerInfo.put(MonitoringProperties.SERVICE_VERSION.getName(),
                String.valueOf(requestContext.getApiVersion()));
        additionalTimerInfo.put(MonitoringProperties.OPERATION_NAME.getName(), requestContext.getObjectId());
        additionalTimerInfo.put(MonitoringProperties.SERVICE_CATEGORY.getName(), "Service Manager");
        additionalTimerInfo.put(MonitoringProperties.SERVICE_TYPE.getName(), "Service Manager");
        additionalTimerInfo.put(MonitoringProperties.VERB.getName(), "Service Manager");
        additionalTimerInfo.put(MonitoringProperties.PARENT_SERVICE_NAME.getName(), getParentServiceName());

        return FabricTimer.startNew(FabricTimerCategory.SERVICE, MonitoringUtils.buildTimerName(requestContext), null,
                additionalTimerInfo);
    }

}
