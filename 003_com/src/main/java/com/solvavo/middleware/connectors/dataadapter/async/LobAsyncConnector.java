/*
 * Runs a data-adapter service asynchronously. It builds DataAdapterData from the request and
 * config, runs preprocessors, and checks the cache. It then executes the initialization operand,
 * and only once that succeeds does it execute the adapter operand with the prepared criteria.
 * Every completion, error and cache hit goes through one shared LobBatchParamsAsyncHandler, which
 * post-processes and forwards to the parent context's handler. Pass-through binary results are
 * exposed as response attributes, and cachable storage services get the parent handler's final row
 * serialized as JSON.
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
import com.solvavo.middleware.connectors.json.RowToJSON;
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

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LobAsyncConnector extends DataAdapterAsyncConnector {
	
	/**
	 * A single instance serves every request; neither handler class declares fields, so it carries
	 * no per-request state.
	 */
	private static final LobBatchParamsAsyncHandler ASYNC_HANDLER = new LobBatchParamsAsyncHandler();

	@Override
	protected void executeAsyncCore(ServiceMetadata serviceMetadata, DataControllerRequest request, DataControllerResponse response, Context context,
			Map<String, Object> config) throws Exception {

		// The request-id header is copied into the context, and polling info is added, before any
		// adapter work starts.
		context.put("X-Kony-RequestId", request.getHeader("X-Kony-RequestId"));
		DataAdapterUtil.updateContextWithPollingInfo(context, request);
		
		DataAdapterData adapterData = new DataAdapterData(context, config, serviceMetadata, request, response, this);
		DataAdapterInputHandler dataAdapterInputHandler = new DataAdapterInputHandler();

		Map<String, Object> inputMap = ConnectorUtils.getInputParam(dataAdapterInputHandler, serviceMetadata.getService(), request, config);
		adapterData.setInputMap(inputMap);

		Service service = serviceMetadata.getService();

		constructMetadata(adapterData, config, service, request);
		// The adapter's name property is recorded as the "contype" metric, read from the adapter
		// set on adapterData.
		MetricsUtils.addParamToMetricsBean(request, "contype",
				String.valueOf((Object) adapterData.getDataAdapter().getAdapterProperties().get(AdapterPropertyType.name)));

		AppVersion appVersion = serviceMetadata.getAppMetadata().getApplicationVersion();

		Result result = new Result();

		// When a preprocessor returns false, the adapter is never called. The preprocessor-filled
		// Result still goes through the handler's full onSuccess processing.
		boolean executeService = PreProcessUtils.execute(service, config, inputMap, request, response, result, appVersion, this);
		if (executeService == false) {
			ASYNC_HANDLER.onSuccess(result, context);
			return;
		}

		// The OData string is built before the cache lookup because it is part of both the lookup
		// and the later insert.
		String odataString = prepareOdataStringAndCriteria(request, inputMap, config, service, dataAdapterInputHandler, adapterData.getContext());

		// The mapper time measured here is added later to the criteria-mapping time in
		// executeService.
		long requestMapperEntityProcessingTime = prepareEntityOrServiceDataAndComputeDuration(service, request, adapterData, config);

		// On a cache hit the method returns before the binary key, headers and adapter execution
		// are set up.
		Object resultFromCache = CacheUtils.getResultFromCache(request, response, serviceMetadata, inputMap, odataString);
		if (resultFromCache != null) {
			handleResultFromCacheForAdapter(serviceMetadata, request, response, context, resultFromCache);
			return;
		}

		addBinaryKeyIfPassThroughService(service.getServiceInput(), request, inputMap);

		populateHeaderMapInAdapterData(dataAdapterInputHandler, request, config, service, adapterData);

		// The Result given to the success callback is ignored; executeService builds a fresh
		// Result for the actual service call.
		adapterData.getInitializationOperand().execute(adapterData, result, new AsyncHandler<Result>() {

			@Override
			public void onError(DataAdapterException ex, Context ctx) {
				ASYNC_HANDLER.onError(ex, ctx);
			}

			@Override
			public void onSuccess(Result result, Context ctx) {
				// Only DataAdapterException is caught here; other exceptions propagate out of the
				// callback.
				try {
					executeService(serviceMetadata, request, adapterData.getDataControllerResponse(), inputMap, adapterData,
							requestMapperEntityProcessingTime, odataString);
				} catch (DataAdapterException e) {
					ASYNC_HANDLER.onError(e, ctx);
				}
			}
		});
	}

	/**
	 * Binary output is exposed only when opstatus is present and parses to 0. For example, "0"
	 * copies the stream, field name and file name into attributes, while "8009" leaves the
	 * response untouched. A non-numeric opstatus throws NumberFormatException.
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
	 * With an object id, the cached value is written to the response and an empty Result runs
	 * through full processing. Without one, the cached Result is forwarded unprocessed via
	 * onSuccessCore.
	 */
	private static void handleResultFromCacheForAdapter(ServiceMetadata serviceMetadata, DataControllerRequest request, DataControllerResponse response,
			Context context, Object resultFromCache) {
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
	 * For pass-through inputs, every param whose data type matches BINARY (ignoring case) receives
	 * the request's "binaryKey" attribute, so several binary params all get the same value.
	 */
	private static void addBinaryKeyIfPassThroughService(ServiceInput serviceInput, DataControllerRequest request, Map<String, Object> inputMap) {
		if (serviceInput.isPassthrough()) {
			for (com.solvavo.middleware.registry.vo.Param param : serviceInput.getParams()) {
				if (StringUtils.equalsIgnoreCase(FieldType.BINARY.name(), param.getDataType())) {
					inputMap.put(param.getName(), request.getAttribute("binaryKey"));
				}
			}
		}
	}

	private static void populateHeaderMapInAdapterData(DataAdapterInputHandler dataAdapterInputHandler, DataControllerRequest request,
			Map<String, Object> config, Service service, DataAdapterData adapterData) throws ConnectorException {
		// The identity headers are merged into the connector's header map before it is stored on
		// adapterData.
		Map<String, String> headerMap = dataAdapterInputHandler.getHeaders(request, config, service);
		IdentityUtils.populateIdentityHeaders(request, headerMap);
		adapterData.setHeaderMap(headerMap);
	}

	private static void executeService(ServiceMetadata serviceMetadata, DataControllerRequest request, DataControllerResponse response,
			Map<String, Object> inputMap, DataAdapterData adapterData, long requestMapperEntityProcessingTime, String odataString)
					throws DataAdapterException {
		try {
			Result result = new Result();
			// Criteria are rebuilt from the OData string here rather than reused from the
			// initialization step.
			Criteria finalCriteria = DataAdapterData.prepareCriteria(odataString, adapterData.getContext());

			String opCode = serviceMetadata.getService().getServiceConfig().getConfigParamValue("opcode");
			Map<String, String> fieldMap = serviceMetadata.getFieldsMap();
			long requestMapperCriteriaProcessingTime = 0;

			// The field map is applied only for "query" services with a non-empty map. The
			// variable first holds the start time and then the elapsed time, so a start of 1000
			// and an end of 1015 gives 15.
			if ("query".equals(opCode) && fieldMap != null && !fieldMap.isEmpty()) {
				requestMapperCriteriaProcessingTime = System.currentTimeMillis();
				finalCriteria = CriteriaUtils.applyMapperOnCriteria(serviceMetadata.getService(), finalCriteria, fieldMap);
				requestMapperCriteriaProcessingTime = System.currentTimeMillis() - requestMapperCriteriaProcessingTime;
			}

			// The metric is the sum of both mapper phases; for example, an entity time of 5 plus a
			// criteria time of 15 records 20.
			MWMetricsTimer.manualUpdate(request, FabricTimerCategory.REQUEST_MAPPER,
					"reqmapdur", requestMapperEntityProcessingTime + requestMapperCriteriaProcessingTime);

			// The soft-delete header is forwarded to the adapter only for storage-connector
			// services.
			if (request.getHeader("X-Kony-Soft-Delete") != null
					&& IdentityProvider.ConnectorType.storageConnector.nameEquals(serviceMetadata.getService().getServiceType())) {
				adapterData.getContext().put("X-Kony-Soft-Delete", request.getHeader("X-Kony-Soft-Delete"));
			}
			adapterData.setCriteria(finalCriteria);
			adapterData.getContext().put("TransactionInfo", request.getAttribute("TransactionInfo"));
			// The code below reads this same local result for the binary, storage and cache steps.
			adapterData.getAdapterOperand().execute(adapterData, result, ASYNC_HANDLER);

			if (ServiceUtils.isResponsePassThrough(serviceMetadata.getService())) {
				handleBinaryResponse(result, response);
			}
			handleStorageService(serviceMetadata.getService(), adapterData, response);
			CacheUtils.insertResultsIntoCache(request, response, serviceMetadata, inputMap, result, odataString);
		} catch (DataAdapterConnectorException e) {
			throw DataAdapterExceptionHelper.getDataAdapterException(e);
		}
	}

	/**
	 * This applies only to cachable storage-connector services whose parent handler is a
	 * ConnectorAsyncHandler holding an IResultRow. The row is converted to JSON under the same
	 * attribute that binary responses use.
	 */
	private static void handleStorageService(Service service, DataAdapterData dataAdapterData, DataControllerResponse response) throws DataAdapterException {
		if (IdentityProvider.ConnectorType.storageConnector.nameEquals(service.getServiceType()) && service.isCachable()) {
			Context parentContext = dataAdapterData.getContext().getParentContext();
			if (parentContext.getHandler() instanceof ConnectorAsyncHandler
					&& ((ConnectorAsyncHandler) parentContext.getHandler()).getFinalResult() instanceof IResultRow) {
				ResultRow storageResult = (ResultRow) ((ConnectorAsyncHandler) parentContext.getHandler()).getFinalResult();
				response.setAttribute("chunkedresults_json", RowToJSON.convert(storageResult));
			}
		}
	}

	/**
	 * The elapsed milliseconds are returned even when no mapper applies, in which case nothing is
	 * prepared. Entity metadata gets a mapped entity, and adapter service metadata gets mapped
	 * service data.
	 */
	private long prepareEntityOrServiceDataAndComputeDuration(Service service, DataControllerRequest request,
			DataAdapterData adapterData, Map<String, Object> config) throws MapperException {
		long startTime = System.currentTimeMillis();
		if (MapperUtility.isMapperInServiceInput(service) && !MapperUtility.isBinaryOperand(config)) {
			if (adapterData.getMetadata() instanceof EntityMetadata) {
				adapterData.setEntity(MapperUtility.prepareEntity(service, request, adapterData.getDataAdapter(),
						(EntityMetadata) adapterData.getMetadata(), this));
			} else if (adapterData.getMetadata() instanceof com.wellato.adapter.service.meta.ServiceMetadata) {
				adapterData.setServiceData(MapperUtility.prepareServiceData(service, request, this));
			}
		}
		return System.currentTimeMillis() - startTime;
	}
}
