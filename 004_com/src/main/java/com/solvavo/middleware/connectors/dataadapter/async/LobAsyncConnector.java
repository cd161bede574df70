/*
 * Runs a data-adapter service call asynchronously and reports every outcome through one shared
 * async handler. executeAsyncCore builds a DataAdapterData from the request, context and config,
 * then runs the preprocessor, which can end the call early. It then builds the OData criteria
 * string and the mapped entity or service data, and checks the cache. On a cache miss it runs the
 * initialization operand; that operand's success callback calls executeService, which maps the
 * criteria, runs the adapter operand and then post-processes pass-through binary results, storage
 * results and cache insertion.
 */
package com.solvavo.middleware.connectors.dataadapter.async;

import com.wellato.adapter.AdapterPropertyType;
import com.wellato.adapter.annotations.binary.BinaryData;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.adapter.model.Context;
import com.wellato.mapper.exception.MapperException;
import com.wellato.mobilefabric.temenos.Tracer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.common.BinaryOperandAttributes;
import com.solvavo.middleware.connectors.ConnectorAsyncHandler;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterAsyncConnector;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterData;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterExceptionHelper;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterInputHandler;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.convertions.RowToJSON;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.connectors.utility.ConnectorUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.identityproviders.IdentityProvider;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceInput;
import com.solvavo.middleware.request.IResultRow;
import com.solvavo.middleware.request.builder.ResultRow;
import com.solvavo.middleware.utilities.CriteriaUtils;
import com.solvavo.middleware.utilities.IdentityUtils;
import com.solvavo.middleware.utilities.MapperUtility;
import com.solvavo.middleware.utilities.ServiceUtils;
import com.temenos.tracer.TemnSpan;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class LobAsyncConnector extends DataAdapterAsyncConnector {

    /**
     * Single instance shared by every request. Preprocessor short-circuits, cache hits,
     * initialization errors and adapter execution results in this class are all reported to it.
     */
    private static final LobBatchParamsAsyncHandler ASYNC_HANDLER = new LobBatchParamsAsyncHandler();

    /**
     * The order of steps matters: the input map is set on adapterData before constructMetadata,
     * and the data adapter must be in place before its name is read for metrics. The OData string
     * and the mapper timing are computed before the cache lookup because executeService reuses
     * both.
     */
    @Override
    protected void executeAsyncCore(ServiceMetadata serviceMetadata, DataControllerRequest request,
            DataControllerResponse response, Context context, Map<String, Object> config) throws Exception {

        Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "executeAsyncCore");
        try {
            // Copies the request id header into the context so it travels with the context to
            // later handlers.
            context.put("X-Kony-RequestId", request.getHeader("X-Kony-RequestId"));
            DataAdapterUtil.updateContextWithPollingInfo(context, request);

            DataAdapterData adapterData = new DataAdapterData(context, config, serviceMetadata, request, response, this);
            DataAdapterInputHandler dataAdapterInputHandler = new DataAdapterInputHandler();
            // The same input handler is reused later to build the header map, so both come from
            // one handler instance.
            Map<String, Object> inputMap = ConnectorUtils.getInputParam(dataAdapterInputHandler,
                    serviceMetadata.getService(), request, config);
            adapterData.setInputMap(inputMap);
            Service service = serviceMetadata.getService();

            constructMetadata(adapterData, config, service, request);
            // Records the adapter's name property in the request's metrics bean under "contype".
            MetricsUtils.addParamToMetricsBean(request, "contype",
                    String.valueOf(adapterData.getDataAdapter().getAdapterProperties().get(AdapterPropertyType.name)));
            AppVersion appVersion = serviceMetadata.getAppMetadata().getApplicationVersion();
            Result result = new Result();

            boolean executeService = PreProcessUtils.execute(service, config, inputMap, request, response, result,
                    appVersion, this);
            // When the preprocessor declines execution, whatever it wrote into result is reported
            // as success and no adapter operand runs.
            if (!executeService) {
                ASYNC_HANDLER.onSuccess(result, context);
                return;
            }

            // This string is passed both to the cache lookup below and, on a miss, to
            // executeService, where it rebuilds the criteria and is passed again to the cache
            // insert.
            String odataString = prepareOdataStringAndCriteria(request, inputMap, config, service,
                    dataAdapterInputHandler, adapterData.getContext());
            // The elapsed milliseconds are carried into executeService and added to the
            // criteria-mapping time for the REQUEST_MAPPER metric.
            long requestMapperEntityProcessingTime = prepareEntityOrServiceDataAndComputeDuration(service, request,
                    adapterData, config);

            Object resultFromCache = CacheUtils.getResultFromCache(request, response, serviceMetadata, inputMap,
                    odataString);

            // A cache hit returns here, so binary keys, headers and both operands are skipped.
            if (resultFromCache != null) {
                handleResultFromCacheForAdapter(serviceMetadata, request, response, context, resultFromCache);
                return;
            }

            addBinaryKeyIfPassThroughService(service.getServiceInput(), request, inputMap);
            populateHeaderMapInAdapterData(dataAdapterInputHandler, request, config, service, adapterData);
            // The adapter operand runs only from this callback, after initialization succeeds. A
            // DataAdapterException from executeService is forwarded to the shared handler, while
            // other exceptions are not caught here.
            adapterData.getInitializationOperand().execute(adapterData, result,
                    new AsyncHandler<Result>() {

                        @Override
                        public void onError(DataAdapterException ex, Context ctx) {
                            ASYNC_HANDLER.onError(ex, ctx);
                        }

                        @Override
                        public void onSuccess(Result result, Context ctx) {
                            try {
                                executeService(serviceMetadata, request, adapterData.getDataControllerResponse(),
                                        inputMap, adapterData, requestMapperEntityProcessingTime, odataString);
                            } catch (DataAdapterException e) {
                                ASYNC_HANDLER.onError(e, ctx);
                            }
                        }
                    });

        } finally {
            // The span covers only this method's own work; executeService opens a separate span.
            Tracer.stopSpan(span);
        }
    }

    /**
     * Sets attributes only when opstatus is non-blank and parses to 0, and a binaryKey param
     * exists. For example, opstatus "0" with a binaryKey param exposes its stream as
     * "chunkedresults_json" along with the field name and original file name. With opstatus "8"
     * nothing is set, and a non-numeric opstatus makes Integer.parseInt throw
     * NumberFormatException.
     */
    static void handleBinaryResponse(Result result, DataControllerResponse response) {
        String opstatus = result.getOpstatusParamValue();
        if (StringUtils.isNotBlank(opstatus) && Integer.parseInt(opstatus) == 0) {
            Param binaryDataParam = result.getParamByName("binaryKey");
            if (binaryDataParam != null) {
                BinaryData binaryData = (BinaryData) binaryDataParam.getObjectValue();
                response.setAttribute("chunkedresults_json", binaryData.getInputStream());
                response.setAttribute(BinaryOperandAttributes.fieldName.name(), binaryData.getName());
                response.setAttribute(BinaryOperandAttributes.fileName.name(), binaryData.getOriginalFileName());
            }
        }
    }

    /**
     * With an object id, the cached value is written straight into the response and an empty
     * Result is reported as success. Without one, the cached value is cast to Result and handed to
     * onSuccessCore. Both the pass-through branch and the no-object-id branch require the cached
     * object to be a Result.
     */
    private static void handleResultFromCacheForAdapter(ServiceMetadata serviceMetadata,
            DataControllerRequest request, DataControllerResponse response, Context context, Object resultFromCache) {

        if (StringUtils.isNotBlank(serviceMetadata.getObjectId())) {
            if (ServiceUtils.isResponsePassThrough(serviceMetadata.getService())) {
                handleBinaryResponse((Result) resultFromCache, response);
            } else {
                addResultFromCache(request, response, resultFromCache);
            }
            ASYNC_HANDLER.onSuccess(new Result(), context);
        } else {
            ASYNC_HANDLER.onSuccessCore((Result) resultFromCache, context);
        }
    }

    /**
     * This method will add the binary key from the request attributes into the
     * input map in-case passthrough is true.
     * 
     * @param serviceInput
     * @param request
     * @param inputMap
     */
    private static void addBinaryKeyIfPassThroughService(ServiceInput serviceInput, DataControllerRequest request,
            Map<String, Object> inputMap) {
        if (serviceInput.isPassthrough()) {
            for (com.solvavo.middleware.registry.vo.Param param : serviceInput.getParams()) {
                if (StringUtils.equalsIgnoreCase(FieldType.BINARY.name(), param.getDataType())) {
                    // Every BINARY-typed parameter receives the same "binaryKey" request
                    // attribute. If that attribute is absent, the parameter is still put with a
                    // null value.
                    Object binaryKey = request.getAttribute("binaryKey");
                    inputMap.put(param.getName(), binaryKey);
                }
            }
        }
    }

    /**
     * This method add headers to adapterData
     * 
     * @param dataAdapterInputHandler
     * @param request
     * @param config
     * @param service
     * @param adapterData
     * @throws ConnectorException
     */
    private static void populateHeaderMapInAdapterData(DataAdapterInputHandler dataAdapterInputHandler,
            DataControllerRequest request, Map<String, Object> config, Service service, DataAdapterData adapterData)
            throws ConnectorException {
        Map<String, String> headerMap = dataAdapterInputHandler.getHeaders(request, config, service);
        // Identity headers are added to the same map the handler built before it is stored on
        // adapterData.
        IdentityUtils.populateIdentityHeaders(request, headerMap);
        adapterData.setHeaderMap(headerMap);
    }

    /**
     * Invoked from the initialization operand's success callback; its results are reported through
     * ASYNC_HANDLER by the adapter operand, not returned.
     */
    private static void executeService(ServiceMetadata serviceMetadata, DataControllerRequest request,
            DataControllerResponse response, Map<String, Object> inputMap, DataAdapterData adapterData,
            long requestMapperEntityProcessingTime, String odataString) throws DataAdapterException {
        Optional<TemnSpan> span = Tracer.createSpan(LobAsyncConnector.class, "executeService");
        try {
            Result result = new Result();
            // Criteria are rebuilt from the OData string and the adapter context rather than
            // reused from the preparation step.
            Criteria finalCriteria = DataAdapterData.prepareCriteria(odataString, adapterData.getContext());
            String opCode = serviceMetadata.getService().getServiceConfig()
                    .getConfigParamValue("opcode");
            Map<String, String> fieldMap = serviceMetadata.getFieldsMap();
            long requestMapperCriteriaProcessingTime = 0;
            // Field mapping applies only to the "query" opcode with a non-empty field map;
            // otherwise the criteria time stays 0. For example, 12 ms of entity preparation plus 0
            // gives reqmapdur 12, while 12 plus 5 ms of mapping gives 17.
            if ("query".equals(opCode) && fieldMap != null && !fieldMap.isEmpty()) {
                requestMapperCriteriaProcessingTime = System.currentTimeMillis();
                finalCriteria = CriteriaUtils.applyMapperOnCriteria(serviceMetadata.getService(), finalCriteria,
                        fieldMap);
                requestMapperCriteriaProcessingTime = System.currentTimeMillis() - requestMapperCriteriaProcessingTime;
            }
            MWMetricsTimer.manualUpdate(request, FabricTimerCategory.REQUEST_MAPPER, "reqmapdur",
                    requestMapperEntityProcessingTime + requestMapperCriteriaProcessingTime);

            // The soft-delete header is forwarded into the context only for storage connector
            // services, and only when the header is present.
            if (request.getHeader("X-Kony-Soft-Delete") != null && IdentityProvider.ConnectorType.storageConnector
                .nameEquals(serviceMetadata.getService().getServiceType())) {                
                    adapterData.getContext().put("X-Kony-Soft-Delete", request.getHeader("X-Kony-Soft-Delete"));
                }

            adapterData.setCriteria(finalCriteria);
            adapterData.getContext().put("TransactionInfo",
                    request.getAttribute("TransactionInfo"));
            // Post-processing of result below happens after execute returns, so it sees whatever
            // the operand has written into result by then.
            adapterData.getAdapterOperand().execute(adapterData, result, ASYNC_HANDLER);
            if (ServiceUtils.isResponsePassThrough(serviceMetadata.getService())) {
                handleBinaryResponse(result, response);
            }
            // Runs after the pass-through handling; for cachable storage services, both can set
            // "chunkedresults_json", and this later step's value wins.
            handleStorageService(serviceMetadata.getService(), adapterData, response);
            CacheUtils.insertResultsIntoCache(request, response, serviceMetadata, inputMap, result, odataString);
        } catch (DataAdapterConnectorException e) {
            // Converts the connector exception into a DataAdapterException so the initialization
            // callback can forward it to the shared handler.
            throw DataAdapterExceptionHelper.getDataAdapterException(e);
        } finally {
            Tracer.stopSpan(span);
        }
    }

    /**
     * This method is responsible for cooking the result from the storage service in
     * JSON format before returning to client
     * 
     * @param service         the service being executed.
     * @param dataAdapterData object contains the context whose parent handler holds
     *                        the storage result.
     * @param response        object is used for setting attribute.
     * @throws DataAdapterException
     * 
     */
    private static void handleStorageService(Service service, DataAdapterData dataAdapterData,
            DataControllerResponse response) throws DataAdapterException {
        // Applies only to cachable storage connector services. The storage result is read from the
        // parent context's handler, and only when that handler is a ConnectorAsyncHandler whose
        // final result is an IResultRow; the result is then converted to JSON on the response.
        if (IdentityProvider.ConnectorType.storageConnector.nameEquals(service.getServiceType())
                && service.isCachable()) {
            Context parentContext = dataAdapterData.getContext().getParentContext();
            if (parentContext.getHandler() instanceof ConnectorAsyncHandler
                    && ((ConnectorAsyncHandler) parentContext.getHandler())
                            .getFinalResult() instanceof IResultRow) {
                ResultRow storageResult = (ResultRow) ((ConnectorAsyncHandler) parentContext.getHandler())
                        .getFinalResult();
                response.setAttribute("chunkedresults_json", RowToJSON.convert(storageResult, response));
            }
        }
    }

    /**
     * Entity or service data is prepared only when the service input has a mapper and the config
     * is not a binary operand; otherwise the method returns roughly 0 ms. EntityMetadata yields an
     * entity, and adapter ServiceMetadata yields service data.
     */
    private long prepareEntityOrServiceDataAndComputeDuration(Service service, DataControllerRequest request,
            DataAdapterData adapterData, Map<String, Object> config) throws MapperException {
        long startTime = System.currentTimeMillis();
        if (MapperUtility.isMapperInServiceInput(service) && !MapperUtility.isBinaryOperand(config)) {
            if (adapterData.getMetadata() instanceof EntityMetadata) {
                adapterData.setEntity(MapperUtility.prepareEntity(service, request, adapterData.getDataAdapter(),
                        (EntityMetadata) adapterData.getMetadata(), this));
            } else if (adapterData
                    .getMetadata() instanceof com.wellato.adapter.service.meta.ServiceMetadata) {
                adapterData.setServiceData(MapperUtility.prepareServiceData(service, request, this));
            }
        }
        return (System.currentTimeMillis() - startTime);
    }
}
