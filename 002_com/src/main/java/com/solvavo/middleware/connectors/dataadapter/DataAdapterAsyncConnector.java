/*
 * Runs a service call through a data adapter asynchronously and reports every outcome through
 * AsyncHandler callbacks instead of return values or thrown exceptions. executeAsync builds a
 * per-call Context holding the request, response, config, metadata and the caller's handler, then
 * checks throttling and gathers input. When the config's adaptertype names the integration-service
 * adapter, it runs a nested service in-process through executeSDO. Otherwise it serves a cached
 * Result or fills a DataAdapterData with metadata, mapped input, criteria and headers, and runs
 * the initialization operand followed by the adapter operand. processResponse turns a raw Result
 * into the final one through output handling, the response mapper, post-processing and batch
 * paging parameters before passing it to the caller's handler.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.AdapterPropertyType;
import com.wellato.adapter.DataAdapterFactory;
import com.wellato.adapter.annotations.binary.BinaryData;
import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.service.runtime.ServiceData;
import com.wellato.mapper.exception.MapperException;
import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.BinaryOperandAttributes;
import com.solvavo.middleware.connectors.AbstractAdapterEventNotifier;
import com.solvavo.middleware.connectors.AsyncConnector;
import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.connectors.ConnectorObserver;
import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.connectors.ServiceEventsMetadata;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerRequestFactory;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.monitoring.MonitoringProperties;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.services.AbstractServiceDelegate;
import com.solvavo.middleware.throttle.ThrottleUtil;
import com.solvavo.middleware.utilities.Enumerations;
import com.solvavo.middleware.utilities.MapperUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.RequestUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extending AbstractAdapterEventNotifier gives this connector its own observers, through
 * getObservers, to which events collected from a nested service are forwarded after an SDO call.
 */
public class DataAdapterAsyncConnector extends AbstractAdapterEventNotifier implements AsyncConnector {

    private static final Logger LOGGER = LogManager.getLogger(DataAdapterAsyncConnector.class);
    /**
     * Set through setServiceDelegate. executeSDO and registerEventObserversForServiceInsideSdo
     * dereference it, so it must be set before any integration-service adapter call.
     */
    private AbstractServiceDelegate serviceDelegate;
    /**
     * One static handler is shared by every instance and every request, so all per-call state has
     * to travel in the Context passed to its onSuccess and onError, never in the handler itself.
     */
    private static final ConnectorResponseAsyncHandler connectorResponseAsyncHandler = new ConnectorResponseAsyncHandler();

    @Override
    public void setServiceDelegate(AbstractServiceDelegate serviceDelegate) {
        this.serviceDelegate = serviceDelegate;
    }

    @Override
    public void executeAsync(ServiceMetadata serviceMetadata, DataControllerRequest request, DataControllerResponse response, Context parentContext, Map<String, Object> config) {

        // Stays null only when input gathering fails, and that path returns early, so the code
        // after the try block always sees the gathered map.
        Map<String, Object> inputParamMap = null;
        // A fresh Context for each call. The caller's context is nested under "parentContext",
        // while the catch blocks at the end report straight to the caller's handler with
        // parentContext itself.
        Context context = new Context();
        context.put("parentContext", parentContext);
        context.put("config", config);
        context.put("serviceMetadata", serviceMetadata);
        context.put("request", request);
        context.put("response", response);
        // Stores the connector itself so that code receiving only the Context can reach this
        // instance.
        context.put("connector", this);
        context.put("eventObserverID", MiddlewareUtils.getEventObserverID(request));
        // A puid derived from the authorization header is stored only when it is non-blank, so the
        // key is absent rather than empty for anonymous calls.
        String claimsToken = request.getHeader("X-Kony-Authorization");
        String puid = DataAdapterUtil.getPuidFromClaimsToken(claimsToken);
        if (StringUtils.isNotBlank(puid)) {
            context.put("KONY_SERVER_FILE_SERVICE_PUID", puid);
        }
        @SuppressWarnings("unchecked")
        AsyncHandler<Result> asyncHandler = (AsyncHandler<Result>) parentContext.get("handler");
        context.put("asyncHandler", asyncHandler);

        // Throttling is checked before any input is read, so a throttled request fails without
        // touching the adapter. Both catch arms report through the shared handler with this call's
        // Context and stop.
        try {
            ThrottleUtil.checkThrottled(serviceMetadata, request);
            inputParamMap = ConnectorUtils.getInputParam(new DataAdapterInputHandler(), serviceMetadata.getService(),
                    request, config);
        } catch (ConnectorException e) {
            connectorResponseAsyncHandler.onError(DataAdapterExceptionHelper.getDataAdapterException(e), context);
            return;
        } catch (Exception ex) {
            connectorResponseAsyncHandler.onError(DataAdapterExceptionHelper.getDataAdapterException(ex), context);
            return;
        }

        // A second input handler, used below for template parameters, the OData string and the
        // headers.
        DataAdapterInputHandler wsinput = new DataAdapterInputHandler();
        String adapterType = (String) config.get("adaptertype");

        // The integration-service adapter type runs a nested service through the delegate. Every
        // other adapter type goes through the data adapter pipeline in the else branch.
        if (DataAdapterFactory.DataAdapterType.KONY_INTEGRATION_SERVICE.toString().equals(adapterType)) {

            // The timer is closed when executeSDO returns. executeSDO calls the delegate
            // synchronously, so the nested service's execution is recorded as backend time under
            // serviceTimeInMillis.
            try (MWMetricsTimer orchServiceBackendRequestTimer = new MWMetricsTimer(request, FabricTimerCategory.BACKEND_REQUEST, "serviceTimeInMillis")) {
                executeSDO(serviceMetadata.getService(), request, response, config, context, connectorResponseAsyncHandler, wsinput);
            }

        } else {

            // The cache is read only for cachable services, with the lookup assigned inside the
            // condition. On a hit, the Result goes straight to the caller's handler with
            // parentContext, so preprocessing, the adapter and processing through the shared
            // handler do not run for that call.
            boolean isCachable = serviceMetadata.getService().isCachable();
            Object resultFromCache = null;
            if (isCachable && (resultFromCache = ConnectorUtils.getResultFromCache(request, serviceMetadata, inputParamMap,
                    response)) != null) {
                Result result = (Result) resultFromCache;
                asyncHandler.onSuccess(result, parentContext);
                return;
            }

            // This Result is shared with preprocessing and the initialization operand. When
            // preprocessing vetoes execution, it is what gets reported.
            Result result = new Result();
            context.put("X-Kony-RequestId", request.getHeader("X-Kony-RequestId"));
            try {

                // Order matters here: constructMetadata must run before
                // prepareEntityOrServiceData, which chooses entity or service data by the runtime
                // type of the parsed metadata.
                DataAdapterData adapterData = new DataAdapterData(context, config, serviceMetadata, this);
                adapterData.setDataControllerRequest(request);
                adapterData.setDataControllerResponse(response);

                /*
                 * Construct meta data
                 */
                constructMetadata(adapterData, config, serviceMetadata.getService(), request);

                /*
                 * Record the adapter name as connector type in metrics bean
                 */
                String adapterName = (String) adapterData.getDataAdapter().getAdapterProperties()
                        .get(AdapterPropertyType.name);
                MetricsUtils.addParamToMetricsBean(request, "contype", adapterName);

                Map<String, Object> inputMap = null;
                // These durations stay 0 when the request mapper does not run, so the recorded
                // request-mapper time contains only what was actually measured.
                long requestMapperEntityProcessingTime = 0;
                long requestMapperCriteriaProcessingTime = 0;

                AppVersion appVersion = serviceMetadata.getAppMetadata().getApplicationVersion();
                // Preprocessing runs before any mapping. Its boolean decides only whether the
                // operands run, so mapping, criteria and headers are still built when it returns
                // false.
                boolean excuteService = PreProcessUtils.execute(serviceMetadata.getService(), config, inputParamMap, request,
                        response, result, appVersion, this);

                // The request mapper runs only when the service input has a mapper and the config
                // is not a binary operand. Template parameters fill a fresh map, which becomes an
                // OData string and then criteria. The criteria is set on the request before entity
                // or service data are prepared. In this branch inputMap holds only template
                // parameters, not the full inputParamMap.
                if (MapperUtility.isMapperInServiceInput(serviceMetadata.getService())
                        && !MiddlewareUtils.isBinaryOperand(config)) {
                    inputMap = new HashMap<>();
                    wsinput.populateTemplateParams(request, serviceMetadata.getService(), inputMap);
                    String odataString = wsinput.getOdataString(request, inputMap, config, serviceMetadata.getService());
                    Criteria criteria = adapterData.prepareCriteria(odataString);
                    request.setAttribute("criteria", criteria);
                    // Elapsed time is the end time minus the start time in milliseconds. For
                    // example, a start of 1000 and an end of 1025 store 25.
                    requestMapperEntityProcessingTime = System.currentTimeMillis();
                    prepareEntityOrServiceData(serviceMetadata.getService(), request, adapterData);
                    requestMapperEntityProcessingTime = System.currentTimeMillis() - requestMapperEntityProcessingTime;
                } else {
                    inputMap = inputParamMap;
                }
                // Final copies are needed because the anonymous AsyncHandler below captures them,
                // and Java only lets inner classes capture effectively final locals.
                final Map<String, Object> inputMapFinal;
                final long requestMapperEntityProcessingTimeFinal;
                // For passthrough input, each parameter whose data type is BINARY, compared
                // case-insensitively, gets the request's "binaryKey" attribute under its own name.
                // This overwrites any mapped value, and the value is null when the attribute is
                // absent.
                if (serviceMetadata.getService().getServiceInput().isPassthrough()) {
                    final List<Param> params = serviceMetadata.getService().getServiceInput().getParams();
                    for (Param param : params) {
                        if (StringUtils.equalsIgnoreCase(FieldType.BINARY.name(), param.getDataType())) {
                            inputMap.put(param.getName(), request.getAttribute("binaryKey"));
                        }
                    }
                }

                inputMapFinal = inputMap;
                requestMapperEntityProcessingTimeFinal = requestMapperEntityProcessingTime;
                adapterData.setInputMap(inputMapFinal);

                // Headers come from the request and config, then identity headers are added into
                // the same map before it is handed to the adapter.
                Map<String, String> headerMap = wsinput.getHeaders(request, config, serviceMetadata.getService());
                MiddlewareMBaasUtils.populateIdentityHeaders(request, headerMap);
                adapterData.setHeaderMap(headerMap);

                // Execution has two steps. The initialization operand runs first, and only its
                // onSuccess runs executeService, which builds criteria and calls the adapter
                // operand. Failures from either step reach the shared handler with the Context the
                // operand supplies.
                if (excuteService) {

                    adapterData.getInitializationOperand().execute(adapterData, result, new AsyncHandler<Result>() {
                        @Override
                        public void onError(DataAdapterException ex, Context ctx) {
                            connectorResponseAsyncHandler.onError(ex, ctx);

                        }

                        @Override
                        public void onSuccess(Result result, Context ctx) {
                            try {
                                executeService(serviceMetadata, request, response, connectorResponseAsyncHandler, wsinput,
                                        inputMapFinal, config, adapterData, requestMapperEntityProcessingTimeFinal,
                                        requestMapperCriteriaProcessingTime);
                            } catch (DataAdapterException e) {
                                connectorResponseAsyncHandler.onError(e, ctx);
                            }

                        }
                    });

                } else {
                    // A vetoed call still reports the preprocessing Result through the shared
                    // handler with this call's Context, the same route a real result takes.
                    connectorResponseAsyncHandler.onSuccess(result, context);
                }
            } catch (MapperException e) {
                asyncHandler.onError(DataAdapterExceptionHelper.getDataAdapterException(e), parentContext);
            } catch (DataAdapterConnectorException | ConnectorException e) {
                asyncHandler.onError(DataAdapterExceptionHelper.getDataAdapterException(e), parentContext);
            } catch (Exception ex) {
                asyncHandler.onError(DataAdapterExceptionHelper.getDataAdapterException(ex), parentContext);
            }
        }
    }

    /**
     * The steps run in a fixed order: HTTP status, output handler, observer id, response mapper,
     * post-processing, batch paging parameters, then onSuccess. ConnectorException and
     * MapperException are converted as they are. Any other exception becomes the object-services
     * unexpected-exception opstatus with HTTP 500.
     */
    @SuppressWarnings("unchecked")
    void processResponse(ServiceMetadata serviceMetadata, DataControllerRequest request,
            DataControllerResponse response, Context context, Result finalResult,
            Map<String, Object> configMap, AsyncHandler<Result> asyncHandler, String observerID) {
        Context parentContext = (Context) context.get("parentContext");
        try {
            // Setting http status code, if the context holds one
            Object statusCode = context.get("httpStatusCode");
            // The stored code is parsed from its toString, so an Integer or a numeric string both
            // work. A non-numeric value throws NumberFormatException, which the generic catch
            // reports as a 500 error.
            if (statusCode != null) {
                response.setStatusCode(Integer.parseInt(statusCode.toString()));
            }
            new DataAdapterOutputHandler().processOutput(serviceMetadata.getService(), request, response,
                    finalResult);
            /*
             * Added request attribute eventObserverID to pick event notifications from the
             * postprocessor pipeline only for the corresponding request thread.
             */
            request.addRequestParam_("eventObserverID", observerID);

            // Apply output mapper on Result here if required.
            finalResult = applyMapperOnResponse(serviceMetadata.getService(), request, finalResult);
            // Post-processing runs only when the response mapper returns a non-null Result.
            if (finalResult != null) {
                final AppVersion appVersion = serviceMetadata.getAppMetadata()
                        .getApplicationVersion();
                finalResult = PostProcessUtils.execute(serviceMetadata.getService(), configMap,
                        null, finalResult, request, response, appVersion, this);

            }

            // If this is buffer based pagination, save pointer and has more record in result
            BatchContext batchContext = (BatchContext) context.getBatchContext();
            // Paging parameters are added only for buffer-based batches with a non-blank pointer.
            // For example, pointer "p2" with more batches pending adds nextBatchId=p2 and
            // hasMoreRecords="true". A blank pointer adds neither parameter, even when
            // hasMoreBatch is true.
            if (batchContext != null && batchContext.getBatchType() == BatchContext.BATCHTYPE.BUFFER_BASED) {

                final String batchPointer = batchContext.getBatchPointer();
                final boolean hasMoreBatch = batchContext.hasMoreBatch();

                if (StringUtils.isNotBlank(batchPointer)) {
                    finalResult.addParam(new com.solvavo.middleware.dataobject.Param("nextBatchId", batchPointer));
                    finalResult.addParam(new com.solvavo.middleware.dataobject.Param("hasMoreRecords",
                            String.valueOf(hasMoreBatch)));
                }
            }

            asyncHandler.onSuccess(finalResult, parentContext);
        } catch (ConnectorException e) {
            asyncHandler.onError(DataAdapterExceptionHelper.getDataAdapterException(e), parentContext);
        } catch (MapperException e) {
            asyncHandler.onError(DataAdapterExceptionHelper.getDataAdapterException(e), parentContext);
        } catch (Exception e) {
            // When the exception has a blank message, toString is used instead, so the reported
            // text at least names the exception class.
            String errorMessage=StringUtils.isNotBlank(e.getMessage())?e.getMessage():e.toString();
            asyncHandler.onError(DataAdapterExceptionHelper
                    .getDataAdapterException(errorMessage, Opstatus.OBJECT_SERVICES_UNEXPECTED_EXCEPTION.getCode(), 500), parentContext);
        }
    }

    /**
     * Parses the entity metadata string through the adapter's own metadata formatter and stores
     * the result on adapterData. A DataAdapterException keeps its HTTP status, while any other
     * failure maps to 500. Both carry the data-adapter opstatus and the original message.
     */
    protected void constructMetadata(DataAdapterData adapterData, Map<String, Object> config, Service service,
            DataControllerRequest request) throws DataAdapterConnectorException, ConnectorException {
        try {

            Metadata metadata = adapterData.getDataAdapter().getMetaDataExplorer().getMetadataFormatter()
                    .fromJSON(adapterData.getEntityMetadataString());
            adapterData.setMetadata(metadata);
        } catch (DataAdapterException e) {
            throw new DataAdapterConnectorException(e, e.getHttpStatusCode(),
                    Opstatus.DATA_ADAPTER_EXCEPTION, new Object[] { e.getMessage() });
        } catch (Exception e) {
            throw new DataAdapterConnectorException(e, 500,
                    Opstatus.DATA_ADAPTER_EXCEPTION, new Object[] { e.getMessage() });
        }

    }

    private Result applyMapperOnResponse(Service service, DataControllerRequest request, Result result)
            throws MapperException {
        return MapperUtility.applyMapperOnResult(request, service, result, this);
    }

    /**
     * Runs only from the initialization operand's onSuccess. It builds criteria from the final
     * input map, maps field names into the criteria for query operations, records the total
     * request-mapper time, runs the adapter operand with the shared handler, and then handles
     * binary responses and caching.
     */
    private void executeService(ServiceMetadata serviceMetadata, DataControllerRequest request,
            DataControllerResponse response, AsyncHandler<Result> asyncHandler,
            DataAdapterInputHandler wsinput, Map<String, Object> inputMap,
            Map<String, Object> config, DataAdapterData adapterData, long requestMapperEntityProcessingTime,
            long requestMapperCriteriaProcessingTime)
            throws DataAdapterException {

        Result result = new Result();

        Service service = serviceMetadata.getService();

        try {
            // The criteria built here, not the one set on the request in executeAsync, is what the
            // adapter operand receives through setCriteria.
            String odataString = wsinput.getOdataString(request, inputMap, config, serviceMetadata.getService());
            Criteria criteria = adapterData.prepareCriteria(odataString);

            Criteria finalCriteria = criteria;

            String opCode = serviceMetadata.getService().getServiceConfig().getConfigParamValue("opcode");
            // The criteria mapper applies only when opcode equals "query" exactly,
            // case-sensitively, and the service has a non-empty fields map.
            boolean applyMapperOnCriteria = "query".equals(opCode) ? true : false;
            Map<String, String> fieldMap = serviceMetadata.getFieldsMap();
            // Apply mapper to criteria
            if (applyMapperOnCriteria && (fieldMap != null) && !fieldMap.isEmpty()) {
                // The parameter is reused as a start timestamp and then as the elapsed time. The
                // caller's copy is unaffected.
                requestMapperCriteriaProcessingTime = System.currentTimeMillis();
                finalCriteria = MapperUtility.applyMapperOnCriteria(serviceMetadata.getService(), criteria, fieldMap);
                requestMapperCriteriaProcessingTime = System.currentTimeMillis() - requestMapperCriteriaProcessingTime;
            }

            // Record RequestMapper time in metrics bean
            MWMetricsTimer.manualUpdate(request, FabricTimerCategory.REQUEST_MAPPER, "reqmapdur",
                    requestMapperEntityProcessingTime + requestMapperCriteriaProcessingTime);

            adapterData.setCriteria(finalCriteria);
            // The lines after this call read result as soon as execute returns, so binary handling
            // and caching see only what the operand has put into result by then.
            adapterData.getAdapterOperand().execute(adapterData, result, asyncHandler);

            if (MiddlewareUtils.isResponsePassThrough(serviceMetadata.getService())) {
                handleBinaryResponse(result, response);
            }

        } catch (ConnectorException | DataAdapterConnectorException e) {
            // Rethrown as a DataAdapterException, which the caller's onSuccess passes to the
            // shared handler. Caching below is skipped on this path.
            throw DataAdapterExceptionHelper.getDataAdapterException(e);
        }

        boolean isCachable = serviceMetadata.getService().isCachable();

        // An empty cache-duration string gives -1, which is passed as-is to the cache. A value of
        // "300" gives 300.
        if (result != null && isCachable) {
            int cacheduration = service != null && service.getCacheduration().length() != 0
                    ?
                    Integer.parseInt(service.getCacheduration())
                    : -1;
            ConnectorUtils.insertResultsIntoCache(request, serviceMetadata, inputMap, result, cacheduration);
        }
    }

    /**
     * Binary output is exposed only when opstatus parses to 0. A non-numeric opstatus throws
     * NumberFormatException. The "binaryKey" parameter's object must be a BinaryData, whose
     * stream, field name and original file name become response attributes.
     */
    protected void handleBinaryResponse(Result result, DataControllerResponse response) {
        String opstatus = result.getParamValueByName("opstatus");
        if (StringUtils.isNotBlank(opstatus) && Integer.parseInt(opstatus) == 0) {
            com.solvavo.middleware.dataobject.Param binaryDataParam = result.getParamByName("binaryKey");

            if (binaryDataParam != null) {
                BinaryData bData = (BinaryData) binaryDataParam.getObjectValue();
                response.setAttribute("chunkedresults_json", bData.getInputStream());
                response.setAttribute(BinaryOperandAttributes.fieldName.name(), bData.getName());
                response.setAttribute(BinaryOperandAttributes.fileName.name(), bData.getOriginalFileName());
            }
        }
    }

    /**
     * When the metadata is neither entity nor service metadata, neither entity nor service data is
     * set.
     */
    protected void prepareEntityOrServiceData(Service service, DataControllerRequest request,
            DataAdapterData adapterData) throws MapperException {
        if (adapterData.getMetadata() instanceof EntityMetadata) {
            prepareEntity(service, request, adapterData);
        } else if (adapterData.getMetadata() instanceof com.wellato.adapter.service.meta.ServiceMetadata) {
            prepareServiceData(service, request, adapterData);
        }
    }

    private void prepareEntity(Service service, DataControllerRequest request, DataAdapterData adapterData)
            throws MapperException {

        Entity entity = MapperUtility.prepareEntity(service, request, adapterData.getDataAdapter(),
                (EntityMetadata) adapterData.getMetadata(), this);
        adapterData.setEntity(entity);
    }

    private void prepareServiceData(Service service, DataControllerRequest request, DataAdapterData adapterData)
            throws MapperException {
        ServiceData serviceData = MapperUtility.prepareServiceData(service, request, this);
        adapterData.setServiceData(serviceData);
    }

    /**
     * The "service" config parameter names the nested service as "serviceId" or "appId.serviceId".
     * The nested service is resolved from the app cache, its connector's events are captured, and
     * it runs through the delegate on a separate request with its own child metrics bean and
     * timer. The result or error goes to the given handler with the Context. Finally blocks
     * restore the original metrics bean, forward captured events and unregister the observer.
     */
    private void executeSDO(Service service, DataControllerRequest request,
            DataControllerResponse response, Map<String, Object> config,
            Context context, AsyncHandler<Result> handler, DataAdapterInputHandler wsinput) {

        MetricsUtils.addParamToMetricsBean(request, "contype", "SDO");
        request.setAttribute("is_sdo", true);

        Service inProcService = null;
        Connector inProcConnector = null;

        ConnectorObserver invokingConnectorObserver = new ConnectorObserver();
        ConfigParam configParam = service.getServiceConfig().getConfigParam("service");
        String configValue = configParam.getValue();
        String inlineAppId = null, inlineAPIVersion = null, inlineServiceId = null;
        String eventsObserverID = MiddlewareUtils.getEventObserverID(request);

        /* Result of the underlying service */
        Result result = new Result();

        ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
        // One token means a service in the current app, so "orders" gives the current app id and
        // serviceId "orders". Otherwise the first two tokens are used, so "app1.orders" gives app1
        // and orders, and "a.b.c" gives a and b.
        String[] tokens = configValue.split("\\.");
        if (tokens.length == 1) {
            inlineAppId = serviceMetadata.getAppId();
            inlineServiceId = tokens[0];
        } else {
            inlineAppId = tokens[0];
            inlineServiceId = tokens[1];
        }

        AppCache appCache = serviceMetadata.getAppMetadata().getAppCache();

        // An API version on the config parameter wins. Otherwise the runtime version registered
        // for the nested service id in the app cache is used.
        inlineAPIVersion =
                configParam.getApiVersion() != null ? configParam.getApiVersion()
                        : MiddlewareUtils.getRuntimeVersion(appCache, inlineServiceId);
        try {
            ApplicationMetadata appMetadata = (ApplicationMetadata) appCache
                    .getAppMetadata(new com.solvavo.commons.vo.AppVersion(inlineAppId, inlineAPIVersion));
            inProcService = appMetadata.getServiceMetadata(inlineServiceId).getService();
            if (inProcService == null) {
                handler.onError(DataAdapterExceptionHelper.getDataAdapterException(
                                Opstatus.PROCESSOR_SERVICEID_MISSING.getMessage(),
                                Opstatus.PROCESSOR_SERVICEID_MISSING.getCode()),
                        context);
                return;
            }

            // Registration happens before execution so the nested connector's events are gathered
            // into invokingConnectorObserver. The outer finally unregisters it, even after a
            // failure or the early return above.
            inProcConnector = registerEventObserversForServiceInsideSdo(invokingConnectorObserver, inProcService, request);

            //process request mapper
            if (MapperUtility.isMapperInServiceInput(service)) {
                Map<String, Object> inputMap = new HashMap<>();
                wsinput.populateTemplateParams(request, serviceMetadata.getService(), inputMap);
                String odataString = wsinput.getOdataString(request, inputMap, config, serviceMetadata.getService());
                Criteria criteria = DataAdapterData.prepareCriteria(odataString, context);
                request.setAttribute("criteria", criteria);
                // Precondition: prepareInputMap must return a HashMap. Otherwise this cast throws
                // ClassCastException.
                HashMap<String, Object> input = (HashMap<String, Object>) applyMapperOnRequest(service, request);
                request = prepareMapDataControllerRequest(input, request, inlineAppId);
            } else {
                request = request.clone();
                request.setAttribute("RowNodeCreator", null);
            }

            MiddlewareUtils.updateCurrentServiceData(request, inlineAppId, inlineAPIVersion, inlineServiceId);

            // Input parameters are gathered for the outer service definition but read from the new
            // request.
            HashMap<String, Object> inputParams = ConnectorUtils.getInputParam(new DataAdapterInputHandler(), service, request, config);

            com.solvavo.commons.vo.AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);

            /* Preparing Timer for underlying service */

            String timerName = inlineAppId + "-" + inlineServiceId + "-" + inlineAPIVersion;

            // The outer metrics bean is kept and a child bean is installed for the nested call.
            // The inner finally puts the original back, so later metrics go to the outer service
            // again.
            MetricsBean originalMetricsBean = MonitoringUtils.getMetricsBeanFromRequestIfNotNullElseDefault(request);

            MonitoringUtils.prepareChildMetricsBeanAndSetInRequest(request, inlineAppId, inlineServiceId,
                    inlineAPIVersion, timerName, originalMetricsBean);

            Map<String, String> additionalTimerInfo = populateAdditionalTimerInfo(service, inlineAppId, inlineAPIVersion,
                    inlineServiceId, originalMetricsBean.getServiceName(), appMetadata);

            // The timer spans preprocessing and the delegate call. It is marked as an error only
            // when the delegate throws, and the exception is then rethrown to the outer catch
            // blocks.
            FabricTimer fabricTimer = FabricTimer.startNew(FabricTimerCategory.SERVICE, timerName, null,
                    additionalTimerInfo);

            try {
                boolean excuteService = PreProcessUtils.execute(service, config, inputParams, request, response, result,
                        appVersion, this);

                if (excuteService) {
                    try {
                        // The nested service's id becomes the request's event observer id, so
                        // events raised during the nested run are tagged with it.
                        request.addRequestParam_("eventObserverID", inProcService.getId());
                        result = serviceDelegate.execute(inProcService, request, response);
                    } catch (Exception e) {
                        fabricTimer.markAsError();
                        throw e;
                    }

                }

                // Reports the delegate's Result, or the preprocessing Result when preprocessing
                // vetoed execution.
                handler.onSuccess(result, context);
            } finally {
                // Runs on success and failure alike. It closes the timer against the child bean,
                // pushes child-service metrics with the category chosen in
                // populateAdditionalTimerInfo, and then restores the original bean.
                MonitoringUtils.closeTimerAndUpdateInternalDurationManually(fabricTimer,
                        MonitoringUtils.getMetricsBeanFromRequest(request), timerName);
                MetricsUtils.pushMetricsForChildServices(request,
                        MiddlewareUtils.getServiceMetadata(inProcService),
                        fabricTimer.getElapsedTimeInMilliseconds(), additionalTimerInfo.get(MonitoringProperties.SERVICE_CATEGORY.getName()));
                request.setAttribute("metricsBean", originalMetricsBean);
            }
        } catch (ProcessorException | ConnectorException | DataAdapterConnectorException e) {
            handler.onError(DataAdapterExceptionHelper.getDataAdapterException(e), context);
        } catch (MapperException e) {
            handler.onError(DataAdapterExceptionHelper.getDataAdapterException(e), context);
        } finally {
            // The opstatus forwarded with the events comes from result, which is still the
            // preprocessing Result if the delegate threw.
            updateUnderlyingServiceEvents(invokingConnectorObserver, inProcService, request,
                    result.getParamValueByName("opstatus"), eventsObserverID);
            unregisterEventObserversForIntegrationServiceInSdo(invokingConnectorObserver, inProcConnector);
        }
    }

    /**
     * Events are forwarded only when this connector has observers and the nested call produced
     * events. The forwarding needs the EventPreparation consumer stored on the request during
     * registration. Without it, the collected events are not passed on.
     */
    private void updateUnderlyingServiceEvents(ConnectorObserver invokingConnectorObserver, Service inProcService,
            DataControllerRequest request, String opStatus, String parentObserverID) {
        LOGGER.debug("Updating underlying service events to observers of current connector");
        List<DataAdapterEvent> underlyingServceEvents = invokingConnectorObserver.getEvents();
        if (getObservers() != null && !invokingConnectorObserver.getEvents().isEmpty()) {
            @SuppressWarnings("unchecked")
            Consumer<ServiceEventsMetadata> eventsPrepBehaviour = (Consumer<ServiceEventsMetadata>) RequestUtils
                    .getAttribute(request, "EventPreparation");
            if (eventsPrepBehaviour != null) {
                ServiceEventsMetadata serviceEvents = new ServiceEventsMetadata(getObservers(),
                        underlyingServceEvents, inProcService.getId(), opStatus, parentObserverID);
                eventsPrepBehaviour.accept(serviceEvents);
            }
        }

    }

    /**
     * This method retrieves the underlying service connector for the service that is invoked from
     * a DataAdapter service and registers its observer to the current connector so that the underlying service's events
     * can be injected into the current dataadapter's eventObservers when the invoking service completes its execution.
     * Along with the registration a request attribute is also set containing an anonymous function for preparing the
     * ServiceEventsMetadata param for injecting the events from this service.
     *
     * @param invokingConnectorObserver invoking service observer
     * @param inProcService underlying service metadata
     * @param request
     * @return Connector - underlying connector instance
     * @throws ProcessorException
     */
    private Connector registerEventObserversForServiceInsideSdo(ConnectorObserver invokingConnectorObserver,
            Service inProcService, DataControllerRequest request) throws ProcessorException {
        LOGGER.debug("Registering Observer to underlying service connector");
        // The delegate picks the connector by the nested service's type. Only a
        // DataAdapterEventNotifier connector gets the observer. The request must then carry a
        // BiFunction under "ObserverRegistration", and the Consumer it returns is stored as
        // EventPreparation for updateUnderlyingServiceEvents.
        Connector inProcConnector = this.serviceDelegate.getConnector(inProcService.getServiceType());
        invokingConnectorObserver.setServiceID(inProcService.getId());
        if (inProcConnector instanceof DataAdapterEventNotifier) {
            @SuppressWarnings("unchecked")
            BiFunction<ConnectorObserver, DataAdapterEventNotifier, Consumer<ServiceEventsMetadata>> registerObserverAndAddEventsPraparation = (BiFunction<ConnectorObserver, DataAdapterEventNotifier, Consumer<ServiceEventsMetadata>>) RequestUtils
                    .getAttribute(request, "ObserverRegistration");
            Consumer<ServiceEventsMetadata> eventsPrepBehaviour = registerObserverAndAddEventsPraparation
                    .apply(invokingConnectorObserver, (DataAdapterEventNotifier) inProcConnector);
            RequestUtils.setAttribute(request, "EventPreparation", eventsPrepBehaviour);
        }
        return inProcConnector;
    }

    /**
     * This method unregisters the current conector's observer from the underlying service connector. It is done to
     * clean up space and remove the invoking connector's observer from the underlying service connector's observers.
     *
     * @param invokingConnectorObserver
     * @param inProcConnector
     */
    private void unregisterEventObserversForIntegrationServiceInSdo(ConnectorObserver invokingConnectorObserver,
            Connector inProcConnector) {
        LOGGER.debug("Unregistering Observer from underlying service connector");
        // instanceof is false for null, so nothing happens when no connector was obtained.
        if (inProcConnector instanceof DataAdapterEventNotifier) {
            ((DataAdapterEventNotifier) inProcConnector).unregister(invokingConnectorObserver);
        }
    }

    /**
     * This method is used to create a map of additional timer info like service name (appId), version, serviceType etc.
     * @param service - current service
     * @param inlineAppId - underlying service appId
     * @param inlineAPIVersion - underlying service version
     * @param inlineServiceId - underlying service
     * @param parentServiceName - current service name
     * @param appMetadata - underlying app metadata instance
     */
    private Map<String, String> populateAdditionalTimerInfo(Service service, String inlineAppId,
                                                            String inlineAPIVersion, String inlineServiceId, String parentServiceName, ApplicationMetadata appMetadata) {
        // SERVICE_CATEGORY depends on the outer service's type: "Orchestration" for orchestration
        // services, "Integration" otherwise. VERB comes from the nested service's supported
        // methods.
        Map<String, String> additionalTimerInfo = new HashMap<>();
        additionalTimerInfo.put(MonitoringProperties.SERVICE_NAME.getName(), inlineAppId);
        additionalTimerInfo.put(MonitoringProperties.OPERATION_NAME.getName(), inlineServiceId);
        additionalTimerInfo.put(MonitoringProperties.SERVICE_VERSION.getName(), inlineAPIVersion);
        additionalTimerInfo.put(MonitoringProperties.SERVICE_TYPE.getName(), service.getServiceType());
        additionalTimerInfo.put(MonitoringProperties.VERB.getName(), appMetadata.getServiceMetadata(inlineServiceId).getSupportedMethods());
        additionalTimerInfo.put(MonitoringProperties.PARENT_SERVICE_NAME.getName(), parentServiceName);
        if(MonitoringUtils.isOrchestrationService(service.getServiceType())){
            additionalTimerInfo.put(MonitoringProperties.SERVICE_CATEGORY.getName(), "Orchestration");
        } else{
            additionalTimerInfo.put(MonitoringProperties.SERVICE_CATEGORY.getName(), "Integration");
        }
        return additionalTimerInfo;
    }

    @SuppressWarnings("unchecked")
    private DataControllerRequest prepareMapDataControllerRequest(
            HashMap<String, Object> inputMap, DataControllerRequest originalDCR, String appId)
            {
        // Query parameters are merged with putIfAbsent, so mapped values win. For example, mapped
        // {id=7} and query {id=9, page=2} give {id=7, page=2}.
        if (originalDCR.getAttribute("queryparams") != null) {
            Map<String, String> queryParamMap = (Map<String, String>) originalDCR.getAttribute("queryparams");
            if (queryParamMap != null) {
                queryParamMap.entrySet().stream().forEach(entry -> inputMap.putIfAbsent(entry.getKey(), entry.getValue()));
            }
        }
        // Dataset and Record values are replaced by their JSON text, because the new request is
        // built from this map. Other values are kept as they are.
        for (Map.Entry<String, Object> entry : inputMap.entrySet()) {
            Object object = entry.getValue();
            String key = entry.getKey();
            if (object instanceof Dataset) {
                Dataset dataSet = (Dataset) object;
                inputMap.put(key, ResultToJSON.convertDataset(dataSet).toString());
            } else if (object instanceof Record) {
                Record record = (Record) object;
                inputMap.put(key, ResultToJSON.convertRecord(record).toString());
            }
        }

        // The new request keeps the original headers, remote address, cookies and session. appID
        // is set to the nested app, while serviceID, channel and objectID are copied from the
        // original parameters.
        DataControllerRequest mapdcr = DataControllerRequestFactory.newInstance(inputMap, originalDCR.getHeaderMap(),
                originalDCR.getRemoteAddr(), originalDCR.getCookies());
        mapdcr.setSession(originalDCR.getSession());
        mapdcr.addRequestParam_("appID", appId);
        mapdcr.addRequestParam_("serviceID", originalDCR.getParameter("serviceID"));
        mapdcr.addRequestParam_("channel", originalDCR.getParameter("channel"));
        mapdcr.addRequestParam_("objectID", originalDCR.getParameter("objectID"));
        // Every attribute except RowNodeCreator, matched case-insensitively, is copied, which
        // carries attributes set earlier on the original request, such as criteria and
        // EventPreparation, over to the new one.
        Enumerations.forEach(originalDCR.getAttributeNames(), originalDCR::getAttribute, (key, value) -> {
            if (!"RowNodeCreator".equalsIgnoreCase(key)) {
                mapdcr.setAttribute(key, value);
            }
        });
        return mapdcr;
    }

    private Map<String, Object> applyMapperOnRequest(Service service, DataControllerRequest request)
            throws MapperException {
        // The timer records mapping time under reqmapdur and is closed when the method returns,
        // whether prepareInputMap returns or throws.
        try (MWMetricsTimer timer = new MWMetricsTimer(request, FabricTimerCategory.REQUEST_MAPPER,
                "reqmapdur")) {
            return MapperUtility.prepareInputMap(service, request, this);
        }
    }
}
