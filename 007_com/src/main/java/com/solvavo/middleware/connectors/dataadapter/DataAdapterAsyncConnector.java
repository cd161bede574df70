/*
 * Runs a data-adapter service asynchronously, so every outcome reaches the caller's AsyncHandler
 * instead of a return value. executeAsync checks throttling and gathers input, then takes one of
 * three paths. It can delegate to another integration service through executeSDO, return a cached
 * Result, or run the full pipeline: build a DataAdapterData, parse metadata, optionally map the
 * entity, and run the initialization operand. Only that operand's success callback runs
 * executeService, which builds criteria and runs the adapter operand. Checked exceptions are
 * logged and turned into DataAdapterException, keeping the error code and HTTP status where the
 * source exception has them. The instance also notifies registered observers and is passed as
 * itself to DataAdapterData and the mapper calls.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.DataAdapterFactory;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventObserver;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.mapper.exception.MapperException;
import com.solvavo.middleware.connectors.AsyncConnector;
import com.solvavo.middleware.connectors.ConnectorAsyncHandler;
import com.solvavo.middleware.connectors.ConnectorUtils;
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
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.services.ServiceDelegate;
import com.solvavo.middleware.throttle.Throttle;
import com.solvavo.middleware.throttle.ThrottleUtil;
import com.solvavo.middleware.utilities.MapperUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataAdapterAsyncConnector implements AsyncConnector, DataAdapterEventNotifier {

	private static final Logger LOGGER = Logger
			.getLogger(DataAdapterAsyncConnector.class);

	/**
	 * Created on the first register call and null until then; notify treats null as having no
	 * observers.
	 */
	private List<DataAdapterEventObserver> observers;

	/**
	 * Read only by executeSDO to look up and run the target service, so setServiceDelegate must be
	 * called before the integration-service path runs.
	 */
	private ServiceDelegate serviceDelegate;

	protected void setServiceDelegate(ServiceDelegate serviceDelegate) {
		this.serviceDelegate = serviceDelegate;
	}

	@Override
	public void executeAsync(ServiceMetadata serviceMetadata,
			DataControllerRequest request, DataControllerResponse response,
			AsyncHandler<Result> asyncHandler, Map<String, Object> config) {

		// The same handler later supplies template parameters, headers and the OData string, so
		// all three come from one instance.
		DataAdapterInputHandler wsinput = new DataAdapterInputHandler();

		Map<String, Object> inputMap = null;
        Map<String, Object> inputParamMap = null;

		// This one Context is handed to every callback made during this call; on the full pipeline
		// path it also carries the request ID header.
		Context context = new Context();
		try {
			// Throttling and input gathering run before any path is chosen; a ConnectorException
			// from either ends the call through onError with its error code and HTTP status.
			Map<String, String> configMap = ThrottleUtil.getConfigParams(config);
			Throttle.checkThrottled(serviceMetadata.getService(), request, configMap);
			inputParamMap = ConnectorUtils.getInputParam(new DataAdapterInputHandler(),
					serviceMetadata.getService(), request, config);
		} catch (ConnectorException e) {
			LOGGER.error("ConnectorInitializationException while executing the data adapter async connector", e);
			DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e, e.getHttpStatusCode());
			asyncHandler.onError(ex, context);
			return;
		}

		Result result = null;
		// There are three exclusive paths: an integration-service delegate, a cached result for
		// cacheable services when one is cached, or the full adapter pipeline.
		boolean cacheResults = serviceMetadata.getService().isCachable();
		// The "adaptertype" config entry picks the delegate path before caching is considered, so
		// a cacheable delegated service never reads the cache here.
		String adapterType = (String) config.get("adaptertype");
		if (DataAdapterFactory.DataAdapterType.KONY_INTEGRATION_SERVICE.toString().equals(adapterType)) {
			try{
				// The pre-processor fills the new Result passed in here. It comes back as the
				// response if the pre-processor stops execution inside executeSDO.
				result = executeSDO(serviceMetadata.getService(), request,
						response, config, new Result());
				asyncHandler.onSuccess(result,context);
			}catch(DataAdapterException e){
				asyncHandler.onError(e,context);
			}

		}
		else if (cacheResults && (result = ConnectorUtils.getResultFromCache(serviceMetadata)) != null) {
			asyncHandler.onSuccess(result,context);
		} else {
			result = new Result();
			context.put("X-Kony-RequestId", request.getHeader("X-Kony-RequestId"));
			try {
			    DataAdapterData adapterData = new DataAdapterData(context, config, serviceMetadata, this);

			    adapterData.setDataControllerRequest(request);
			    // Only a ConnectorAsyncHandler exposes a response, so for any other handler this
			    // method sets no DataControllerResponse on adapterData.
			    if (asyncHandler instanceof ConnectorAsyncHandler) {
				adapterData.setDataControllerResponse(((ConnectorAsyncHandler)asyncHandler).getResponse());
			    }

			    // Metadata must be parsed first, because prepareEntity casts
			    // adapterData.getMetadata() to EntityMetadata.
			    constructMetadata(adapterData, config, serviceMetadata.getService(), request);

			    long requestMapperEntityProcessingTime = 0;
			    long requestMapperCriteriaProcessingTime = 0;

			    // The pre-processor runs before mapping, but its verdict is checked only after
			    // mapping and headers are done; a false return sends whatever it put in result
			    // straight to onSuccess.
			    boolean excuteService = PreProcessUtils.execute(config, inputParamMap, request, response, result);
			    // With a service-input mapper and a non-binary operand, the entity is built from
			    // the request and inputMap starts empty, receiving only template parameters;
			    // otherwise the raw input parameters are used. The entity mapping time is measured
			    // in milliseconds as the end timestamp minus the start.
			    if (MapperUtility.isMapperInServiceInput(serviceMetadata.getService()) && !MiddlewareUtils.isBinaryOperand(config)) {
				    inputMap = new HashMap<>();
				    requestMapperEntityProcessingTime = System.currentTimeMillis();
				    prepareEntity(serviceMetadata.getService(), request, adapterData);
				    requestMapperEntityProcessingTime = System.currentTimeMillis() - requestMapperEntityProcessingTime;
				    wsinput.populateTemplateParams(request, serviceMetadata.getService(), inputMap);
			    } else {
				    inputMap = inputParamMap;
			    }

			    // Copied into effectively final locals so the anonymous handler below can capture
			    // them.
			    final Map<String, Object> inputMapFinal = inputMap;
			    final long requestMapperEntityProcessingTimeFinal = requestMapperEntityProcessingTime;

			    adapterData.setInputMap(inputMapFinal);
			    Map<String, String> headers = wsinput.getHeaders(request, config, serviceMetadata.getService());
			    adapterData.setHeaderMap(headers);

			    if (excuteService) {
				    // Two stages chained by callback: executeService starts only after the
				    // initialization operand succeeds, and it reuses the same adapterData.
				    // Criteria mapping time starts at 0 because executeService measures it itself.
				    adapterData.getInitializationOperand().execute(adapterData, result, new AsyncHandler<Result>() {

					    @Override
					    public void onError(DataAdapterException ex,Context context) {
						    asyncHandler.onError(ex,context);
					    }

					    @Override
					    public void onSuccess(Result result,Context context) {
						// Errors from the second stage go to the caller's onError instead of
						// escaping the callback.
						try {
								executeService(serviceMetadata, request, response, asyncHandler, wsinput, inputMapFinal, config, context, adapterData,
										requestMapperEntityProcessingTimeFinal, 0);
							} catch (DataAdapterException e) {
								asyncHandler.onError(e,context);
							}


					    }
				    });
			    } else {
				    asyncHandler.onSuccess(result, context);
			    }
			} catch(DataAdapterConnectorException e) {
				LOGGER.error("DataAdapterConnectorException while executing the data adapter async connector", e);
				DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e, e.getHttpStatusCode());
				asyncHandler.onError(ex, context);
			} catch (MapperException e) {
				LOGGER.error("Processing error in mapper", e);
				// Mapper failures carry only the message, with no error code or HTTP status.
				DataAdapterException ex = new DataAdapterException(e.getMessage(),e);
				asyncHandler.onError(ex, context);
			} catch (ConnectorException e) {
				LOGGER.error("ConnectorException while executing the data adapter async connector", e);
				DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e, e.getHttpStatusCode());
				asyncHandler.onError(ex, context);
			} catch (ConnectorInitializationException e) {
				LOGGER.error("ConnectorInitializationException while executing the data adapter async connector", e);
				DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e, e.getHttpStatusCode());
				asyncHandler.onError(ex, context);
			}
		}
	}

	@Override
	public void notify(DataAdapterEvent event) {
		// Observers are called in registration order; an exception from one is logged and the
		// remaining observers still receive the event.
		if (observers != null)
			for (DataAdapterEventObserver observer : observers)
				try {
					observer.onEvent(event);
				} catch (Exception e) {
					LOGGER.error(
							"Exception thrown by observer in notify", e);
				}
	}

	@Override
	public void register(DataAdapterEventObserver observer) {
		// Duplicates are not filtered, so an observer registered twice receives each event twice.
		if (observers == null)
			observers = new ArrayList<DataAdapterEventObserver>();
		observers.add(observer);

	}

	/**
	 * Parses the entity metadata JSON with the adapter's own formatter and stores the result on
	 * adapterData. A DataAdapterException keeps its HTTP status; any other exception is reported
	 * as status 500. Both become DATAADAPTER_EXCEPTION.
	 */
	protected void constructMetadata(DataAdapterData adapterData, Map<String, Object> config, Service service,
			DataControllerRequest request) throws DataAdapterConnectorException, ConnectorException {
		try {
			Metadata metadata = adapterData.getDataAdapter().getMetaDataExplorer().getMetadataFormatter().fromJSON(adapterData.getEntityMetadataString());
			adapterData.setMetadata(metadata);
		} catch (DataAdapterException e) {
			LOGGER.error("Unable to perform operation", e);
			throw new DataAdapterConnectorException(DataAdapterConnectorException.DATAADAPTER_EXCEPTION,e.getErrorMessage(),e.getHttpStatusCode());
		} catch (Exception e) {
			LOGGER.error("Unable to perform operation, exception occured", e);
			throw new DataAdapterConnectorException(DataAdapterConnectorException.DATAADAPTER_EXCEPTION, e.getMessage(),
					500);
		}

	}

	/**
	 * Builds Criteria from the OData string derived from the request and input, maps criteria
	 * fields for query operations, and records timings and request attributes. It then hands
	 * asyncHandler directly to the adapter operand, which delivers the outcome. Connector
	 * exceptions are rethrown as DataAdapterException for the caller's callback to report.
	 */
	private void executeService(ServiceMetadata serviceMetadata,
			DataControllerRequest request, DataControllerResponse response,
			AsyncHandler<Result> asyncHandler, DataAdapterInputHandler wsinput,
			Map<String, Object> inputMap, final Map<String, Object> config,
			Context context, DataAdapterData adapterData,
			long requestMapperEntityProcessingTime,
			long requestMapperCriteriaProcessingTime) throws DataAdapterException {
		Long serviceTime = null;
		Long startTime=null;
		try {
			String odataString = wsinput.getOdataString(request, inputMap,
					config, serviceMetadata.getService());
			Criteria criteria = adapterData.prepareCriteria(odataString);

			Criteria finalCriteria = criteria;
			Result result = new Result();

			ConfigParam opCode = serviceMetadata.getService().getServiceConfig().getConfigParam("opcode");
//			Check the criteria values with the fields mapper
			final boolean applyMapperOnCriteria = opCode != null && opCode.getValue().equals("query") ? true : false;

			final Map<String, String> fieldMap = serviceMetadata.getFieldsMap();
			if ((applyMapperOnCriteria) && (fieldMap!=null && !fieldMap.isEmpty())) {
			    requestMapperCriteriaProcessingTime = System.currentTimeMillis();
			    finalCriteria = MapperUtility.applyMapperOnCriteria(serviceMetadata.getService(), criteria, fieldMap);
			    requestMapperCriteriaProcessingTime = System.currentTimeMillis() - requestMapperCriteriaProcessingTime;
			}
			// Records the sum of both mapping phases, for example 12 ms entity plus 3 ms criteria
			// gives a "reqmapdur" of 15.
			MiddlewareUtils.setDuration(request, requestMapperEntityProcessingTime+requestMapperCriteriaProcessingTime, "reqmapdur");

			// The object ID and operation code are stored as the "oname" and "omethod" request
			// attributes for later logging.
			MiddlewareUtils.setAttributeToRequest(request,
					request.getParameter("objectID"),
					"oname");
			MiddlewareUtils.setAttributeToRequest(request, adapterData.getOpCode(), "omethod");

			adapterData.setCriteria(finalCriteria);
			// serviceTime covers only the span of the execute call itself, as measured around it
			// here.
			startTime=System.currentTimeMillis();
			adapterData.getAdapterOperand().execute(adapterData,result, asyncHandler);
			serviceTime = (System.currentTimeMillis()-startTime);
			LOGGER.debug("Setting the Service Time in milli sec");
			MiddlewareUtils.updateServiceTimeToRequest(request,serviceTime,serviceMetadata.getService().getId());
			KonyAppFactory
					.getLogService()
					.logService(
							request,
							"com.solvavo.middleware.connectors.dataadapter.DataAdapterConnector",
							serviceTime + "");
			long parseStartTime=System.currentTimeMillis();
			long parseTime=System.currentTimeMillis()-parseStartTime;
			MiddlewareUtils.setDuration(request, parseTime, "prsdur");
		} catch (ConnectorException e) {
			LOGGER.error("ConnectorException while executing the data adapter async connector", e);
			DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e, e.getHttpStatusCode());
			throw ex;
		} catch (DataAdapterConnectorException e) {
			LOGGER.error("Error while executing the data adapter async connector", e);
			DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e, e.getHttpStatusCode());
			throw ex;
		}
	}

	private void prepareEntity(Service service, DataControllerRequest request, DataAdapterData adapterData) throws MapperException {
		Entity entity = MapperUtility.prepareEntity(service, request, adapterData.getDataAdapter(), (EntityMetadata)adapterData.getMetadata(), this);
		adapterData.setEntity(entity);
	}

	/**
	 * Resolves the target from the "service" config value, written as "serviceId" or
	 * "appId.serviceId". For example, "bank.accounts" gives appId bank and serviceId accounts,
	 * while "accounts" takes appId from this service's metadata. Only the first two dot-separated
	 * tokens are read. The version comes from the parameter's API version, or else the app's
	 * runtime version. The target service is then executed through serviceDelegate.
	 */
	private Result executeSDO(Service service,
			DataControllerRequest request,
			DataControllerResponse response,
			Map<String, Object> config, Result result) throws DataAdapterException {
		Service inProcService = null;
		ConfigParam configParam = service.getServiceConfig().getConfigParam("service");
		String configValue = configParam.getValue();
		String appId = null;
		String version = null;
		String serviceId = null;
		String[] tokens = configValue.split("\\.");
		if (tokens.length == 1) {
			appId = MiddlewareUtils.getServiceMetadata(service).getAppId();
			serviceId = tokens[0];
		} else {
			appId = tokens[0];
			serviceId = tokens[1];
		}
		version = configParam.getApiVersion() != null ? configParam.getApiVersion() : MiddlewareUtils.getRuntimeVersion(appId);
		try {
			inProcService = serviceDelegate.lookupService(appId, serviceId, version);

			// With an input mapper, the request is replaced by one built from the mapped input, so
			// the pre-processor and the delegated service both see the mapped parameters.
			if(MapperUtility.isMapperInServiceInput(service)){
				 HashMap<String, Object> input = (HashMap<String, Object>) applyMapperOnRequest(service, request, response, config, result);
				 request = prepareMapDataControllerRequest(input, request, appId);
	   		}
			HashMap<String, Object> inputParams = ConnectorUtils.getInputParam(new DataAdapterInputHandler(),
					service, request, config);
	        // If the pre-processor stops execution, the Result passed in, as filled by the
	        // pre-processor, is returned instead of the delegate's result.
	        boolean excuteService = PreProcessUtils.execute(config, inputParams, request, response, result);
	        if (excuteService) {
		result = serviceDelegate.execute(inProcService, request, response);
	        }
		} catch (ProcessorException e){
			LOGGER.error("Error while executing Service Driven Object", e);
			DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e, e.getHttpStatusCode());
			throw ex;
		} catch (MapperException e) {
			LOGGER.error("Processing error in mapper", e);
			// Mapper failures here always report HTTP status 500.
			DataAdapterException ex = new DataAdapterException(e.getErrorCode(),e.getMessage(),e, 500);
			throw ex;
		} catch (ConnectorInitializationException e) {
			LOGGER.error("ConnectorInitializationException", e);
			DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e, e.getHttpStatusCode());
			throw ex;
		} catch (ConnectorException e) {
			LOGGER.error("ConnectorException", e);
			DataAdapterException ex = new DataAdapterException(e.getErrorCode(), e.getMessage(), e, e.getHttpStatusCode());
			throw ex;
		}
		return result;

	}

	/**
	 * Converts Dataset and Record values to JSON strings in the caller's map itself, then builds a
	 * new request from it. Replacing values of existing keys does not change the map's structure,
	 * so the iteration is unaffected. The new request keeps the original headers, remote address,
	 * cookies and session. It also receives the resolved appId and the serviceID, channel and
	 * objectID parameters.
	 */
	private DataControllerRequest prepareMapDataControllerRequest(
			HashMap<String, Object> inputMap,
			DataControllerRequest originalDCR, String appId) {
		for (Map.Entry<String, Object> entry : inputMap.entrySet()) {

			 Object object = entry.getValue();
			 String key = entry.getKey();

			 if (object instanceof Dataset) {

			 Dataset dataSet=(Dataset)object;
			 inputMap.put(key, ResultToJSON.convertDataset(dataSet).toString());

			 } else if (object instanceof Record) {

			 Record record=(Record)object;
			 inputMap.put(key, ResultToJSON.convertRecord(record).toString());
			 }
		}

		DataControllerRequest mapdcr=DataControllerRequestFactory.newInstance(inputMap, originalDCR.getHeaderMap(), originalDCR.getRemoteAddr(), originalDCR.getCookies());
		mapdcr.setSession(originalDCR.getSession());
		mapdcr.addRequestParam_("appID", appId);
		mapdcr.addRequestParam_("serviceID", originalDCR.getParameter("serviceID"));
		mapdcr.addRequestParam_("channel", originalDCR.getParameter("channel"));

		mapdcr.addRequestParam_("objectID",
				originalDCR.getParameter("objectID"));

		// Every attribute is copied, so timings and other values already set on the original
		// request stay visible on the new one.
		Iterator<String> attributes = originalDCR.getAttributeNames();
		while(attributes.hasNext()){
			String attribute =attributes.next();
			mapdcr.setAttribute(attribute, originalDCR.getAttribute(attribute));
		}

		return mapdcr;
	}

	/**
	 * Runs the request mapper over the service input and records the elapsed milliseconds as
	 * "reqmapdur" on the request.
	 */
	private Map<String, Object> applyMapperOnRequest(Service service,
			DataControllerRequest request, DataControllerResponse response,
			Map<String, Object> config, Result result) throws MapperException {

		Map<String, Object> inputMap = null;

		long requestMapperProcessingStartTime=System.currentTimeMillis();
		inputMap = MapperUtility.prepareInputMap(service, request, this);
		long requestMapperProcessingEndTime=System.currentTimeMillis();
		long requestMapperProcessingTime = requestMapperProcessingEndTime - requestMapperProcessingStartTime;
		MiddlewareUtils.setDuration(request, requestMapperProcessingTime, "reqmapdur");

		return inputMap;
	}

}
