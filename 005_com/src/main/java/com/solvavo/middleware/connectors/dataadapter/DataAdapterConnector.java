/*
 * Runs a service against a data adapter. It builds DataAdapterData from a fresh Context, the
 * config and the service, runs the initialization operand, and gathers input from either a
 * mapper-built entity or the input handler. It then prepares criteria and executes the configured
 * operand into the Result. Afterwards it records service time, lets the output handler and result
 * mapper reshape the Result, and adds paging params when the shared Context carries a batch
 * pointer.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.solvavo.middleware.connectors.JavaConnector;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.IServiceOutputHandler;
import com.solvavo.middleware.connectors.logservice.LogService;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MapperUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DataAdapterConnector extends JavaConnector {
	public static final Logger logger = Logger.getLogger(DataAdapterConnector.class);

	/**
	 * This enum describes the supported operations
	 */
	public enum OPCODE {
		login, logout, create, update, delete, get, query, bulkcreate, bulkupdate, bulkdelete
	};

	/*
	 * (non-Javadoc)
	 * @see
	 * com.solvavo.middleware.connectors.JavaConnector#executeService(com.solvavo.middleware.registry.vo.Service,
	 * com.solvavo.middleware.controller.DataControllerRequest,
	 * com.solvavo.middleware.controller.DataControllerResponse, java.util.HashMap, java.util.HashMap,
	 * com.solvavo.middleware.dataobject.Result)
	 */
	@Override
	protected Result executeService(final Service service, final DataControllerRequest request,
			final DataControllerResponse response, final HashMap<String, Object> config,
			final HashMap<String, Object> inputParams, Result result)
			throws ConnectorException, ConnectorInitializationException {
		
		Long serviceTime = null;
		Long startTime = null;
		// The cast relies on getInputHandler returning a DataAdapterInputHandler, which this
		// class's override does.
		final DataAdapterInputHandler wsinput = (DataAdapterInputHandler) getInputHandler();
		IServiceOutputHandler wsoutput = getOutputHandler();
		Map<String, Object> inputMap = null;
		Context context = new Context();
		try {

			logger.debug("Initialized adapter and registered it");
			DataAdapterData adapterData = new DataAdapterData(context, config, service);

			// Initialize the Adapter
			Map<String, String> headers = wsinput.getHeaders(request, config, service);
			adapterData.setHeaderMap(headers);

			// Initialization is given a null Result, so the initialization operand has nowhere to
			// write output.
			adapterData.getInitializationOperand().execute(null);

			// With a mapper, the entity is built up front and prepareEntity returns it unchanged,
			// so the input map carries only template params; otherwise the input handler's map
			// supplies the field values.
			if (MapperUtility.isMapperInServiceInput(service)) {
				inputMap = new HashMap<String, Object>();
				final Entity entity = MapperUtility.getMappedEntity(service, request,
						adapterData.getDataAdapter(), adapterData.getEntityMetadata());
				adapterData.setEntity(entity);
				wsinput.populateTemplateParams(request, service, inputMap);
			} else {
				inputMap = wsinput.getInputMap(request, config, service, null);
			}
			adapterData.setInputMap(inputMap);
			adapterData.setCriteria(adapterData.prepareCriteria());

			// Execute the operand
			startTime = System.currentTimeMillis();
			adapterData.getAdapterOperand().execute(result);
		} catch (DataAdapterConnectorException e) {
			logger.error("Unable to instantiate the Data Adapter", e);
			throw new ConnectorInitializationException(e.getErrorCode(), e.getMessage(), e);
		} catch (Exception e) {
			logger.error("Processing error in mapper", e);
			throw new ConnectorInitializationException(DataAdapterConnectorException.MAPPING_EXCEPTION,
					DataAdapterConnectorException
							.getErrorMessageForKey("mapping_exception"),
					e);
		}

		// startTime is always set by this point, because every path that skips its assignment
		// throws out of the try block.
		serviceTime = (System.currentTimeMillis() - startTime);
		logger.debug("Setting the Service Time in milli sec");
		MiddlewareUtils.updateServiceTimeToRequest(request, serviceTime, service.getId());
		LogService.logService(request, "com.solvavo.middleware.connectors.BaseConnector", serviceTime + "");
		// Parse time covers output processing, result mapping and the paging params, and is
		// recorded under "prsdur".
		long parseStartTime = System.currentTimeMillis();
		wsoutput.processOutput(service, request, response, result);

		try {
			result = MapperUtility.getResultMapping(service, result);

		} catch (Exception e) {
			logger.error("Processing error in mapper", e);
			throw new ConnectorInitializationException(DataAdapterConnectorException.MAPPING_EXCEPTION,
					DataAdapterConnectorException
							.getErrorMessageForKey("mapping_exception"),
					e);
		}

		BatchContext batchContext = context.getBatchContext();

		if (batchContext != null) {

			String batchPointer = batchContext.getBatchPointer();
			boolean hasMoreBatch = batchContext.hasMoreBatch();

			// Paging params are added only for a non-blank pointer; hasMoreRecords is then sent as
			// the string "true" or "false" alongside nextBatchId.
			if (StringUtils.isNotBlank(batchPointer)) {
				Param param = new Param();
				param.setName("nextBatchId");
				param.setValue(batchPointer);

				result.setParam(param);

				param = new Param();
				param.setName("hasMoreRecords");
				param.setValue(String.valueOf(hasMoreBatch));

				result.setParam(param);
			}
		}

		long parseTime = System.currentTimeMillis() - parseStartTime;
		MiddlewareUtils.setDuration(request, parseTime, "prsdur");
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.solvavo.middleware.connectors.JavaConnector#getInputHandler()
	 */
	@Override
	protected IServiceInputHandler getInputHandler() {
		return new DataAdapterInputHandler();
	}

	/*
	 * (non-Javadoc)
	 * @see com.solvavo.middleware.connectors.JavaConnector#getOutputHandler()
	 */
	@Override
	protected IServiceOutputHandler getOutputHandler() {
		return new DataAdapterOutputHandler();
	}

}
