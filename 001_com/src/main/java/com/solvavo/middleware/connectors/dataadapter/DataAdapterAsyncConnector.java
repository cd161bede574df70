/*
 * Runs one service call through a data adapter without blocking and reports the outcome to an
 * AsyncHandler. executeAsync builds a per-call Context holding the request, response, config,
 * metadata, caller's context and this connector. It then takes one of three paths: a cached
 * result, an inline call to another integration service (executeSDO), or a data adapter call. The
 * data adapter path loads metadata, runs pre-processing and request mapping, runs the adapter's
 * initialization operand and, on its success, executeService, which runs the adapter operand.
 * processResponse applies output handling, response mapping, post-processing and batch paging
 * params before handing the result to the given handler. Registered observers receive adapter
 * events through notify.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.AdapterPropertyType;
import com.wellato.adapter.DataAdapterFactory;
import com.wellato.adapter.annotations.binary.BinaryData;
import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventObserver;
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
import com.solvavo.middleware.connectors.AsyncConnector;
import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerRequestFactory;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.convertions.ResultToJSON;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.monitoring.MonitoringProperties;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.services.AbstractServiceDelegate;
import com.solvavo.middleware.throttle.ThrottleUtil;
import com.solvavo.middleware.utilities.MapperUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Connector entry point for data adapter services; it also acts as the event notifier that
 * adapters report to through the Context's "connector" entry.
 */
public class DataAdapterAsyncConnector implements AsyncConnector, DataAdapterEventNotifier {

    private static final Logger LOGGER = Logger.getLogger(DataAdapterAsyncConnector.class);
    /**
     * Created lazily by the first register call, so it stays null until then; notify and
     * unregister check for that. CopyOnWriteArrayList lets notify iterate while observers are
     * added or removed.
     */
    private List<DataAdapterEventObserver> observers;
    /**
     * Used only by executeSDO to run the inner service, so it must be set through
     * setServiceDelegate before an integration-service adapter type is executed.
     */
    private AbstractServiceDelegate serviceDelegate;

    /**
     * One handler instance is shared by every connector instance and every call. Per-call state
     * travels in the Context passed to onSuccess and onError, not in the handler.
     */
    private static final ConnectorResponseAsyncHandler connectorResponseAsyncHandler = new ConnectorResponseAsyncHandler();

    public void setServiceDelegate(AbstractServiceDelegate serviceDelegate) {
        this.serviceDelegate = serviceDelegate;
    }

    /**
     * Errors before the adapter work starts, and errors from the adapter operands, go to the
     * shared handler with this call's own Context. Errors thrown while setting up the adapter path
     * go straight to the caller's handler with parentContext. A cache hit also goes straight to
     * the caller with parentContext.
     */
    @Override
    public void executeAsync(final ServiceMetadata serviceMetadata, final DataControllerRequest request,
            final DataControllerResponse response, Context parentContext, Map<String, Object> config) {

        @SuppressWarnings("unchecked")
        Map<String, Object> inputParamMap = null;
        // The call's Context carries everything later callbacks need, including this connector
        // under "connector", so code that only receives the Context can reach the request,
        // response and config.
        Context context = new Context();
        context.put("parentContext", parentContext);
        context.put("config", config);
        context.put("serviceMetadata", serviceMetadata);
        context.put("request", request);
        context.put("response", response);
        context.put("connector", this);

        // A user id is taken from the authorization header's claims token and stored only when it
        // is non-blank, so a missing or empty token leaves the key out of the Context.
        String claimsToken = request.getHeader("X-Kony-Authorization");
        String puid = DataAdapterUtil.getPuidFromClaimsToken(claimsToken);
        if(StringUtils.isNotBlank(puid)) {
            context.put("KONY_SERVER_FILE_SERVICE_PUID", puid);
        }

        // The caller's handler travels in parentContext under "handler". The cast is unchecked, so
        // a handler of another result type would fail only when it is called.
        AsyncHandler<Result> asyncHandler = (AsyncHandler<Result>) parentContext.get("handler");

        context.put("asyncHandler", asyncHandler);
        // The throttle check runs before the inputs are read, so a throttled call never builds
        // input params. Any exception here ends the call after one error callback.
        try {
            ThrottleUtil.checkThrottled(serviceMetadata, request);
            inputParamMap = ConnectorUtils.getInputParam(new DataAdapterInputHandler(), serviceMetadata.getService(), request, config);
        } catch (ConnectorException e) {
            LOGGER.error("ConnectorInitializationException while executing the data adapter async connector", e);
            // The connector exception's error code, message and HTTP status are carried over, so
            // the caller sees the same status code.
            DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e, e.getHttpStatusCode());
            connectorResponseAsyncHandler.onError(ex, context);
            return;
        } catch (Exception ex) {
            LOGGER.error("Generic Exception occurred while executing the data adapter async connector", ex);
            DataAdapterException daex = prepareGenericDataAdapterException(ex);
            connectorResponseAsyncHandler.onError(daex, context);
            return;
        }

        final DataAdapterInputHandler wsinput = new DataAdapterInputHandler();
        // The "adaptertype" config value picks the path. The integration-service type skips the
        // cache lookup and the whole data adapter flow below.
        String adapterType = (String) config.get("adaptertype");

        if (DataAdapterFactory.DataAdapterType.KONY_INTEGRATION_SERVICE.toString().equals(adapterType)) {
            executeSDO(serviceMetadata.getService(), request, response, config, context, connectorResponseAsyncHandler, wsinput);
            return;
        } else {
            // Caching is keyed on the request, the service metadata and the raw inputParamMap, the
            // same map executeService later stores results under for non-mapped services.
            boolean isCachable = serviceMetadata.getService().isCachable();
            Object resultFromCache = null;
            // A cache hit goes straight to the caller's handler with parentContext. It skips
            // pre-processing, mapping, the adapter call and the post-processing of
            // processResponse.
            if (isCachable) {
                resultFromCache = ConnectorUtils.getResultFromCache(request, serviceMetadata, inputParamMap);
                if (resultFromCache != null) {
                    Result result = (Result) resultFromCache;
                    asyncHandler.onSuccess(result, parentContext);
                    return;
                }
            }

            Result result = new Result();
            // The request id header is copied into the Context so later callbacks can read it
            // without the request.
            context.put("X-Kony-RequestId", request.getHeader("X-Kony-RequestId"));
            try {
                // DataAdapterData is the per-call holder for the adapter, metadata, criteria,
                // entity or service data, inputs and headers. The later steps fill it in and read
                // it back.
                DataAdapterData adapterData = new DataAdapterData(context, config, serviceMetadata, this);
                adapterData.setDataControllerRequest(request);
                adapterData.setDataControllerResponse(response);
                // Metadata must be built before the mapper branch, because
                // prepareEntityOrServiceData chooses entity or service data by the metadata's
                // type.
                constructMetadata(adapterData, config, serviceMetadata.getService(), request);
                // The adapter's own name is recorded as the connector type metric, while
                // executeSDO records the fixed value "SDO".
                String adapterName = (String) adapterData.getDataAdapter().getAdapterProperties().get(AdapterPropertyType.name);
                MetricsUtils.addParamToMetricsBean(request, "contype", adapterName);
                Map<String, Object> inputMap = null;
                long requestMapperEntityProcessingTime = 0;
                long requestMapperCriteriaProcessingTime = 0;

                AppVersion appVersion = serviceMetadata.getAppMetadata().getApplicationVersion();
                // The pre-processor both decides whether the service runs and may write into
                // result. When it returns false, that result is sent as the outcome.
                boolean excuteService = PreProcessUtils.execute(config, inputParamMap, request, response, result, appVersion);
                // The request mapper runs only when the service input defines a mapper and the
                // config does not mark a binary operand. Otherwise the raw input params are passed
                // through unchanged.
                if (MapperUtility.isMapperInServiceInput(serviceMetadata.getService())
                        && !MiddlewareUtils.isBinaryOperand(config)) {
                    inputMap = new HashMap<String, Object>();
                    wsinput.populateTemplateParams(request, serviceMetadata.getService(), inputMap);
                    String odataString = wsinput.getOdataString(request, inputMap, config, serviceMetadata.getService());
                    // This criteria is built from template params only and stored as a request
                    // attribute before entity mapping runs. executeService later builds the
                    // adapter's own criteria again from the final input map.
                    Criteria criteria = adapterData.prepareCriteria(odataString);
                    request.setAttribute("criteria", criteria);
                    // The entity mapping time is measured in milliseconds here and added to the
                    // criteria mapping time in executeService, which reports their sum as one
                    // request mapper duration.
                    requestMapperEntityProcessingTime =  System.currentTimeMillis();
                    prepareEntityOrServiceData(serviceMetadata.getService(), request, adapterData);
                    requestMapperEntityProcessingTime = System.currentTimeMillis() - requestMapperEntityProcessingTime;
                } else
                    inputMap = inputParamMap;
                
                // Final copies are needed because the anonymous handler below captures them, and
                // Java only lets inner classes capture effectively final locals.
                final Map<String, Object> inputMapFinal = inputMap;
                final long requestMapperEntityProcessingTimeFinal = requestMapperEntityProcessingTime;
                
                // Added logic to add binaryData to inputMap when passthrough is true
                if (serviceMetadata.getService().getServiceInput().isPassthrough()) {
                    // For passthrough input, every param declared with the binary type gets the
                    // request's "binaryKey" attribute. inputMap and inputMapFinal are the same
                    // object, so the adapter sees these entries.
                    for (final Param param : serviceMetadata.getService().getServiceInput().getParams()) {
                        if (StringUtils.equalsIgnoreCase(FieldType.BINARY.name(), param.getDataType())) {
                            inputMap.put(param.getName(), request.getAttribute("binaryKey"));
                        }
                    }
                }
                
                adapterData.setInputMap(inputMapFinal);
                // Headers come from the service config, and identity headers are then added to the
                // same map before it is stored on the adapter data.
                Map<String, String> headerMap = wsinput.getHeaders(request, config, serviceMetadata.getService());
                MiddlewareMBaasUtils.populateIdentityHeaders(request, headerMap);
                adapterData.setHeaderMap(headerMap);
                
                if (excuteService) {
                    // The initialization operand runs first. Only its success starts
                    // executeService, so the adapter operand never runs after a failed
                    // initialization.
                    adapterData.getInitializationOperand().execute(adapterData, result, new AsyncHandler<Result>() {
                        @SuppressWarnings("synthetic-access")
                        @Override
                        public void onError(DataAdapterException ex, Context ctx) {
                            connectorResponseAsyncHandler.onError(ex, ctx);
                        }

                        @SuppressWarnings("synthetic-access")
                        @Override
                        public void onSuccess(Result result, Context ctx) {

                            try {
                                executeService(serviceMetadata, request, response, connectorResponseAsyncHandler, wsinput, inputMapFinal, config, context,
                                        adapterData, requestMapperEntityProcessingTimeFinal, 0);
                            } catch (DataAdapterException e) {
                                connectorResponseAsyncHandler.onError(e, ctx);
                                return;
                            }

                        }
                    });
                } else {
                    // The pre-processor vetoed the call, so whatever it put in result is passed to
                    // the shared handler with this call's Context. The adapter is never invoked.
                    connectorResponseAsyncHandler.onSuccess(result, context);
                }
            } catch (DataAdapterConnectorException e) {
                LOGGER.error("DataAdapterConnectorException while executing the data adapter async connector", e);
                DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e, e.getHttpStatusCode());
                // Setup failures skip the shared handler and reach the caller's handler with
                // parentContext, keeping the original error code and HTTP status.
                asyncHandler.onError(ex, parentContext);
                return;
            } catch (MapperException e) {
                LOGGER.error("Processing error in mapper", e);
                asyncHandler.onError(prepareDataAdapterException(e), parentContext);
                return;
            } catch (ConnectorException e) {
                LOGGER.error("ConnectorException while executing the data adapter async connector", e);
                DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e, e.getHttpStatusCode());
                asyncHandler.onError(ex, parentContext);
                return;
            } catch (ConnectorInitializationException e) {
                LOGGER.error("ConnectorInitializationException while executing the data adapter async connector", e);
                DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e, e.getHttpStatusCode());
                asyncHandler.onError(ex, parentContext);
                return;
            } catch (Exception ex) {
                LOGGER.error("Generic Exception has occoured while executing the data adapter async connector", ex);
                DataAdapterException daex = prepareGenericDataAdapterException(ex);
                asyncHandler.onError(daex, parentContext);
                return;
            }
        }
    }

    /**
     * Mapper errors keep their own error code. When that code is null, the generic mapper utility
     * code is used, so the resulting exception always has a code.
     */
    protected DataAdapterException prepareDataAdapterException(MapperException e) {
        return new DataAdapterException(e.getErrorCode() == null ? DataAdapterConnectorException.ERROR_MAPPER_UTILITY : e.getErrorCode(), e.getMessage());
    }

    /**
     * Only the message and the cause are carried over; no code or HTTP status is given here.
     */
    protected DataAdapterException prepareGenericDataAdapterException(Exception ex) {
        return new DataAdapterException(ex.getMessage(), ex);
    }

    /**
     * Builds the final response and always ends in exactly one callback on asyncHandler with the
     * parentContext stored in the call's Context. It never rethrows.
     */
    void processResponse(ServiceMetadata serviceMetadata, DataControllerRequest request, DataControllerResponse response, Context context, Result finalResult,
            Map<String, Object> configMap, AsyncHandler<Result> asyncHandler) {

        Context parentContext = (Context) context.get("parentContext");
        try {

            // A status code left in the Context under "httpStatusCode" is parsed and applied. For
            // example "404" sets 404. A non-numeric value throws, and the generic catch reports it
            // with status 500.
            Object obj = context.get("httpStatusCode");
            if (obj != null) {
                response.setStatusCode(Integer.parseInt(obj.toString()));
            }
            // Order matters: output handling fills the result, the response mapper reshapes it,
            // and post-processing sees the mapped result. Post-processing is skipped when the
            // mapper returns null.
            new DataAdapterOutputHandler().processOutput(serviceMetadata.getService(), request, response, finalResult);
            finalResult = applyMapperOnResponse(serviceMetadata.getService(), request, response, finalResult);
            if (finalResult != null) {
                AppVersion appVersion = serviceMetadata.getAppMetadata().getApplicationVersion();
                finalResult = PostProcessUtils.execute(configMap, finalResult, request, response, appVersion);
            }

            BatchContext batchContext = context.getBatchContext();
            // Paging params are added only for buffer-based batches with a non-blank batch
            // pointer. For example pointer "p2" with more batches left adds nextBatchId "p2" and
            // hasMoreRecords "true".
            if (batchContext != null && batchContext.getBatchType() == BatchContext.BATCHTYPE.BUFFER_BASED) {
                String batchPointer = batchContext.getBatchPointer();
                boolean hasMoreBatch = batchContext.hasMoreBatch();
                if (StringUtils.isNotBlank(batchPointer)) {
                    finalResult.addParam(new com.solvavo.middleware.dataobject.Param("nextBatchId", batchPointer));
                    finalResult.addParam(new com.solvavo.middleware.dataobject.Param("hasMoreRecords", String.valueOf(hasMoreBatch)));
                }
            }

            asyncHandler.onSuccess(finalResult, parentContext);
            return;
        } catch (ConnectorException e) {
            DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e.getHttpStatusCode());
            asyncHandler.onError(ex, parentContext);
            return;
        } catch (MapperException e) {
            asyncHandler.onError(prepareDataAdapterException(e), parentContext);
            return;
        } catch (ConnectorInitializationException e) {
            // Initialization failures are always reported with status 500, whatever status the
            // original exception held.
            DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), 500);
            asyncHandler.onError(ex, parentContext);
            return;
        } catch (Exception e) {
            LOGGER.error("Unknown exception while processing response", e);
            // The message falls back to the exception's toString when it is blank, so the error
            // text is never empty. The fixed code 14057 and status 500 are used.
            String errorMessage = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
            asyncHandler.onError(new DataAdapterException("14057", errorMessage, 500), parentContext);
            return;
        }
    }

    /**
     * The timer is closed by try-with-resources, so the "respmapdur" duration is recorded even
     * when the mapper throws.
     */
    private Result applyMapperOnResponse(Service service, DataControllerRequest request, 
    	    DataControllerResponse response, Result result) throws MapperException {
    	
    	try(MWMetricsTimer timer = new MWMetricsTimer(request, FabricTimerCategory.RESPONSE_MAPPER, "respmapdur")) {
    		return MapperUtility.applyMapperOnResult(request, service, result, this);
    	} 
    }
    
    /**
     * Each observer is called in registration order, and an exception from one is logged and
     * swallowed so the remaining observers still receive the event.
     */
    @Override
    public void notify(DataAdapterEvent event) {
        if (observers != null) {
            for (DataAdapterEventObserver observer : observers) {
                try {
                    observer.onEvent(event);
                } catch (Exception e) {
                    LOGGER.error("Exception thrown by observer in notify", e);
                }
            }
        }
    }

    /**
     * The observer list is created on first use. Registering the same observer twice adds it
     * twice, so it would get each event twice.
     */
    @Override
    public void register(DataAdapterEventObserver observer) {
        if (observers == null) {
            observers = new CopyOnWriteArrayList<DataAdapterEventObserver>();
        }
        observers.add(observer);
    }

    /**
     * Parses the service's entity metadata JSON with the adapter's own metadata formatter and
     * stores it on adapterData. Any failure becomes a DataAdapterConnectorException with the
     * generic data adapter code: the adapter's HTTP status for a DataAdapterException, otherwise
     * 500.
     */
    protected void constructMetadata(DataAdapterData adapterData, Map<String, Object> config, Service service, DataControllerRequest request)
            throws DataAdapterConnectorException, ConnectorException {
        try {
            Metadata metadata = adapterData.getDataAdapter().getMetaDataExplorer().getMetadataFormatter().fromJSON(adapterData.getEntityMetadataString());
            adapterData.setMetadata(metadata);
        } catch (DataAdapterException e) {
            LOGGER.error("Unable to perform operation", e);
            throw new DataAdapterConnectorException(DataAdapterConnectorException.DATAADAPTER_EXCEPTION, e.getErrorMessage(), e.getHttpStatusCode());
        } catch (Exception e) {
            LOGGER.error("Unable to perform operation, exception occurred", e);
            throw new DataAdapterConnectorException(DataAdapterConnectorException.DATAADAPTER_EXCEPTION, e.getMessage(), 500);
        }
    }

    /**
     * Builds the final criteria, runs the adapter operand with the given handler, and caches the
     * result for cachable services. Failures are rethrown as DataAdapterException so the caller
     * can route them to the handler.
     */
    private void executeService(ServiceMetadata serviceMetadata, DataControllerRequest request, DataControllerResponse response,
            AsyncHandler<Result> asyncHandler, DataAdapterInputHandler wsinput, Map<String, Object> inputMap, Map<String, Object> config, Context context,
            DataAdapterData adapterData, long requestMapperEntityProcessingTime, long requestMapperCriteriaProcessingTime) throws DataAdapterException {

        Result result = new Result();
        Service service = serviceMetadata.getService();
        try {
            String odataString = wsinput.getOdataString(request, inputMap, config, serviceMetadata.getService());
            Criteria criteria = adapterData.prepareCriteria(odataString);
            Criteria finalCriteria = criteria;
            ConfigParam opCode = serviceMetadata.getService().getServiceConfig().getConfigParam("opcode");
            // Criteria mapping runs only when the "opcode" config value equals "query" exactly
            // (case-sensitive) and the service has a non-empty field map. Otherwise the criteria
            // built from the input is used unchanged.
            boolean applyMapperOnCriteria = opCode != null && opCode.getValue().equals("query");
            Map<String, String> fieldMap = serviceMetadata.getFieldsMap();
            if (applyMapperOnCriteria && fieldMap != null && !fieldMap.isEmpty()) {
                requestMapperCriteriaProcessingTime = System.currentTimeMillis();
                finalCriteria = MapperUtility.applyMapperOnCriteria(serviceMetadata.getService(), criteria, fieldMap);
                requestMapperCriteriaProcessingTime = System.currentTimeMillis() - requestMapperCriteriaProcessingTime; 
            }
            // Reports entity plus criteria mapping time as one request mapper duration. For
            // example 12 ms of entity mapping and 3 ms of criteria mapping record 15 ms.
            MWMetricsTimer.manualUpdate(request, FabricTimerCategory.REQUEST_MAPPER, "reqmapdur", requestMapperEntityProcessingTime + requestMapperCriteriaProcessingTime);
            adapterData.setCriteria(finalCriteria);
            // The adapter operand reports through asyncHandler. The binary response handling and
            // caching below act on result as it stands once this call returns.
            adapterData.getAdapterOperand().execute(adapterData, result, asyncHandler);
            if (MiddlewareUtils.isResponsePassThrough(serviceMetadata.getService()))
                handleBinaryResponse(result, response);
        } catch (ConnectorException e) {
            LOGGER.error("ConnectorException while executing the data adapter async connector", e);
            DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e, e.getHttpStatusCode());
            throw ex;
        } catch (DataAdapterConnectorException e) {
            LOGGER.error("Error while executing the data adapter async connector", e);
            DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e, e.getHttpStatusCode());
            throw ex;
        }

        boolean isCachable = serviceMetadata.getService().isCachable();
        if (result != null && isCachable) {
            // An empty cache duration string becomes -1; otherwise it is parsed as an integer, for
            // example "300" gives 300. A non-numeric value throws NumberFormatException, which is
            // not caught here.
            int cacheduration = (service != null && service.getCacheduration().length() != 0) ? Integer.parseInt(service.getCacheduration()) : -1;
            ConnectorUtils.insertResultsIntoCache(request, serviceMetadata, inputMap, result, cacheduration);
        }
    }

    /**
     * Exposes a binary payload only on success. For opstatus "0" with a "binaryKey" param, the
     * stream, field name and original file name are set as response attributes. Any other opstatus
     * leaves the response untouched, and a non-numeric opstatus throws.
     */
    public void handleBinaryResponse(Result result, DataControllerResponse response) {
        String opstatus = result.getParamByName("opstatus").getValue();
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
     * The metadata type decides what the request mapper builds: an Entity for entity metadata,
     * ServiceData for service metadata. Any other type leaves both unset.
     */
    public void prepareEntityOrServiceData(Service service, DataControllerRequest request, DataAdapterData adapterData) throws MapperException {
        if (adapterData.getMetadata() instanceof EntityMetadata)
            prepareEntity(service, request, adapterData);
        else if (adapterData.getMetadata() instanceof com.wellato.adapter.service.meta.ServiceMetadata)
            prepareServiceData(service, request, adapterData);
    }

    private void prepareEntity(Service service, DataControllerRequest request, DataAdapterData adapterData) throws MapperException {
        Entity entity = MapperUtility.prepareEntity(service, request, adapterData.getDataAdapter(), (EntityMetadata) adapterData.getMetadata(), this);
        adapterData.setEntity(entity);
    }

    private void prepareServiceData(Service service, DataControllerRequest request, DataAdapterData adapterData) throws MapperException {
        ServiceData serviceData = MapperUtility.prepareServiceData(service, request, this);
        adapterData.setServiceData(serviceData);
    }

    /**
     * Runs another integration service in-process as this service's operation, and reports the
     * outcome to handler with this call's Context, not parentContext.
     */
    private void executeSDO(Service service, DataControllerRequest request, DataControllerResponse response, Map<String, Object> config, Context context,
            AsyncHandler<Result> handler, DataAdapterInputHandler wsinput) {

        MetricsUtils.addParamToMetricsBean(request, "contype", "SDO");
        Service inProcService = null;
        ConfigParam configParam = service.getServiceConfig().getConfigParam("service");
        String configValue = configParam.getValue();
        String inlineAppId = null;
        String inlineAPIVersion = null;
        String inlineServiceId = null;

        ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
        // The "service" config value names the target. For "svc" the current app id is used with
        // service "svc"; for "app.svc" the app is "app" and the service is "svc". Tokens after the
        // second are ignored.
        String[] tokens = configValue.split("\\.");
        if (tokens.length == 1) {
            inlineAppId = serviceMetadata.getAppId();
            inlineServiceId = tokens[0];
        } else {
            inlineAppId = tokens[0];
            inlineServiceId = tokens[1];
        }

        AppCache appCache = serviceMetadata.getAppMetadata().getAppCache();
        // An API version given on the config param wins; otherwise the runtime version the app
        // cache holds for that service id is used.
        inlineAPIVersion = (configParam.getApiVersion() != null) ? configParam.getApiVersion()
                : MiddlewareUtils.getRuntimeVersion(appCache, inlineServiceId);

        try {

            ApplicationMetadata appMetadata = (ApplicationMetadata) appCache.getAppMetadata(new AppVersion(inlineAppId, inlineAPIVersion));
            inProcService = appMetadata.getServiceMetadata(inlineServiceId).getService();
            // A missing target service ends the call with error code 10102 and the registry's
            // message for a missing service id.
            if (inProcService == null) {
                String errorMessage = AppRegistryException.getErrorMessageForKey("no_service_exists_withid");
                String errorCode = "10102";
                DataAdapterException ex = new DataAdapterException(errorCode, errorMessage);
                handler.onError(ex, context);
                return;
            }

            // With an input mapper, a new request is built from the mapped input. Without one, the
            // request is cloned and its "RowNodeCreator" attribute cleared, so the inner call does
            // not change the caller's request object.
            if (MapperUtility.isMapperInServiceInput(service)) {
                Map<String, Object> inputMap = new HashMap<String, Object>();
                wsinput.populateTemplateParams(request, serviceMetadata.getService(), inputMap);
                String odataString = wsinput.getOdataString(request, inputMap, config, serviceMetadata.getService());
                Criteria criteria = DataAdapterData.prepareCriteria(odataString, context);
                request.setAttribute("criteria", criteria);
                @SuppressWarnings("unchecked")
                HashMap<String, Object> input = (HashMap<String, Object>) applyMapperOnRequest(service, request, response, config);
                request = prepareMapDataControllerRequest(input, request, inlineAppId);
            } else {
                request = request.clone();
                request.setAttribute("RowNodeCreator", null);
            }

            // Marks the request as now serving the inner app, version and service before input
            // params and pre-processing run against it.
            MiddlewareUtils.updateCurrentServiceData(request, inlineAppId, inlineAPIVersion, inlineServiceId);

            HashMap<String, Object> inputParams = ConnectorUtils.getInputParam(new DataAdapterInputHandler(), service, request, config);

            Result result = new Result();
            AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);

            String timerName = inlineAppId + "-" + inlineServiceId + "-" + inlineAPIVersion;
            // The caller's metrics bean is saved so that the finally block below can put it back
            // after the inner service has used a cloned bean.
            MetricsBean originalMetricsBean = MonitoringUtils.getMetricsBeanFromRequestIfNotNullElseDefault(request);

            //Get cloned metrics bean from request if it exists else create new metrics bean using Forked DCR and set cloned metric bean in request
            MonitoringUtils.prepareClonedMetricsBeanAndSetInRequest(request, inlineServiceId, timerName, originalMetricsBean);
            Map<String, String> additionalTimerInfo = populateAdditionalTimerInfo(service, inlineAppId, inlineAPIVersion, inlineServiceId, originalMetricsBean.getServiceName(), appMetadata);
            // The service timer starts only after the cloned metrics bean is in the request, and
            // the finally block always closes it, even when pre-processing or the inner call
            // throws.
            FabricTimer fabricTimer = FabricTimer.startNew(FabricTimerCategory.SERVICE, timerName, null, additionalTimerInfo);

            try {
                boolean excuteService = PreProcessUtils.execute(config, inputParams, request, response, result, appVersion);
                if (excuteService) {
                    try {
                        // A failure of the inner call marks the timer as an error before
                        // rethrowing, so the closed timer records a failed call.
                        result = serviceDelegate.execute(inProcService, request, response);
                    } catch (Exception e) {
                        fabricTimer.markAsError();
                        throw e;
                    }
                }
            } finally {
                MonitoringUtils.closeTimerAndUpdateInternalDurationManually(fabricTimer, MonitoringUtils.getMetricsBeanFromRequest(request), timerName);
                // Restores the caller's metrics bean so later metrics go to the outer service
                // rather than the inner one.
                request.setAttribute("metricsBean", originalMetricsBean);
            }

            // If pre-processing vetoed the inner call, the result it prepared is sent instead.
            handler.onSuccess(result, context);

        } catch (ProcessorException e) {
            LOGGER.error("Error while executing Service Driven Object", e);
            DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e, e.getHttpStatusCode());
            handler.onError(ex, context);
        } catch (MapperException e) {
            LOGGER.error("Processing error in mapper", e);
            handler.onError(prepareDataAdapterException(e), context);
        } catch (ConnectorInitializationException e) {
            LOGGER.error("ConnectorInitializationException", e);
            DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e, e.getHttpStatusCode());
            handler.onError(ex, context);
        } catch (ConnectorException e) {
            LOGGER.error("ConnectorException", e);
            DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e, e.getHttpStatusCode());
            handler.onError(ex, context);
        } catch (DataAdapterConnectorException e) {
            LOGGER.error("DataAdapterConnectorException", e);
            DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e, e.getHttpStatusCode());
            handler.onError(ex, context);
        }
    }

    /**
     * Timer tags for the inner call: SERVICE_NAME holds the inline app id and OPERATION_NAME the
     * inline service id. The category is "Orchestration" for orchestration service types and
     * "Integration" for all others.
     */
    private Map<String, String> populateAdditionalTimerInfo(Service service, String inlineAppId, String inlineAPIVersion, String inlineServiceId,
            String parentServiceName, ApplicationMetadata appMetadata) {
        Map<String, String> additionalTimerInfo = new HashMap<>();
        additionalTimerInfo.put(MonitoringProperties.SERVICE_NAME.getName(), inlineAppId);
        additionalTimerInfo.put(MonitoringProperties.OPERATION_NAME.getName(), inlineServiceId);
        additionalTimerInfo.put(MonitoringProperties.SERVICE_VERSION.getName(), inlineAPIVersion);
        additionalTimerInfo.put(MonitoringProperties.SERVICE_TYPE.getName(), service.getServiceType());
        additionalTimerInfo.put(MonitoringProperties.VERB.getName(), appMetadata.getServiceMetadata(inlineServiceId).getSupportedMethods());
        additionalTimerInfo.put(MonitoringProperties.PARENT_SERVICE_NAME.getName(), parentServiceName);
        if(MonitoringUtils.isOrchestrationService(service.getServiceType())) {
            additionalTimerInfo.put(MonitoringProperties.SERVICE_CATEGORY.getName(), "Orchestration"); 
        }else {
            additionalTimerInfo.put(MonitoringProperties.SERVICE_CATEGORY.getName(), "Integration"); 
        }
        return additionalTimerInfo;
    }

    /**
     * Builds a fresh request from the mapped input. Dataset and Record values are replaced by
     * their JSON text, since the new request takes the map as its parameters.
     */
    private DataControllerRequest prepareMapDataControllerRequest(HashMap<String, Object> inputMap, DataControllerRequest originalDCR, String appId) {

        for (Map.Entry<String, Object> entry : inputMap.entrySet()) {

            Object object = entry.getValue();
            String key = entry.getKey();
            if (object instanceof Dataset) {
                Dataset dataSet = (Dataset) object;
                // Replacing the value of an existing key is not a structural change to a HashMap,
                // so the entry iteration can go on after this put.
                inputMap.put(key, ResultToJSON.convertDataset(dataSet).toString());

            } else if (object instanceof Record) {
                Record record = (Record) object;
                inputMap.put(key, ResultToJSON.convertRecord(record).toString());
            }

        }
        // Headers, remote address, cookies and session are carried over from the original request,
        // so the inner call keeps the caller's identity and session.
        DataControllerRequest mapdcr = DataControllerRequestFactory.newInstance(inputMap, originalDCR.getHeaderMap(), originalDCR.getRemoteAddr(),
                originalDCR.getCookies());
        mapdcr.setSession(originalDCR.getSession());
        // appID is set to the inline app id, while serviceID, channel and objectID are copied from
        // the original request's parameters.
        mapdcr.addRequestParam_("appID", appId);
        mapdcr.addRequestParam_("serviceID", originalDCR.getParameter("serviceID"));
        mapdcr.addRequestParam_("channel", originalDCR.getParameter("channel"));
        mapdcr.addRequestParam_("objectID", originalDCR.getParameter("objectID"));
        Iterator<String> attributes = originalDCR.getAttributeNames();
        while (attributes.hasNext()) {
            String attribute = attributes.next();
            // All attributes are copied except "RowNodeCreator", matched without regard to case,
            // which is also cleared on the clone path of executeSDO.
            if (!attribute.equalsIgnoreCase("RowNodeCreator"))
                mapdcr.setAttribute(attribute, originalDCR.getAttribute(attribute));
        }
        return mapdcr;
    }

    /**
     * Runs the service's request mapper to build the inner call's input map. The
     * try-with-resources timer records "reqmapdur" even when mapping throws.
     */
    private Map<String, Object> applyMapperOnRequest(Service service, DataControllerRequest request,
    	    DataControllerResponse response, Map<String, Object> config) throws MapperException {
    	
    	try(MWMetricsTimer timer = new MWMetricsTimer(request, FabricTimerCategory.REQUEST_MAPPER, "reqmapdur")) {
    		return MapperUtility.prepareInputMap(service, request, this);
    	}     	
    }

    /**
     * Removes one occurrence of the observer. It does nothing when no observer was ever registered
     * or the observer is not in the list.
     */
    @Override
    public void unregister(DataAdapterEventObserver observer) {
        if (observers != null)
            observers.remove(observer);
    }
}
