/*
 * Prepares and runs the data adapter's initialize call. preExecuteStep gathers connection
 * properties: for each property name declared in the adapter's metadata, it copies the matching
 * value from the service config. It also copies non-blank request header values, for the names
 * listed in the service's first input header, into the context as session tokens. executeStep
 * passes the gathered map to the adapter's asynchronous initialize and waits on the latch.
 * processResults adds nothing to the Result. A failure in preparation or in starting initialize
 * becomes a connector exception with the adapter type error code and status 500.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.BufferBatchContext;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.ConnectionInputMetadata;
import com.wellato.adapter.metadata.model.ConnectionInputPropertyMetadata;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.registry.vo.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class InitializingOperand extends AbstractOperand{

	public static final Logger logger = Logger.getLogger(InitializingOperand.class);
	/**
	 * Keyed by property names the adapter declares; filled in preExecuteStep and read by
	 * executeStep.
	 */
	private Map<String, String> connMap = new HashMap<String, String>();

	public InitializingOperand() {
		super();
	}

	public InitializingOperand(DataAdapterData dataAdapterData) {
		super(dataAdapterData);
	}

	@Override
	protected void preExecuteStep() throws DataAdapterConnectorException {
		logger.debug("PreExecuteStep() in Initialization");
		Object configValue = null;
		try {
			ConnectionInputMetadata connectionInputMetadata = getDataAdapterData().getDataAdapter().getMetaDataExplorer().getConnectionInputMetadata();
			List<ConnectionInputPropertyMetadata> conInputMetadata = connectionInputMetadata.getConnectionInputProperties();
			for (ConnectionInputPropertyMetadata conInputPropertyMetadata : conInputMetadata) {
				// Config keys the adapter does not declare are ignored, and declared properties
				// missing from the config are left out. Values are stored via toString, so config
				// {host:"h", port:8080} gives {host:"h", port:"8080"}.
				configValue = dataAdapterData.getConfig().get(conInputPropertyMetadata.getName());
				if (configValue != null) {
					connMap.put(conInputPropertyMetadata.getName(), configValue.toString());
				}
			}
			
			List<Header> headerList = dataAdapterData.getService().getServiceInput().getHeaders();
			
			// Only the first header entry is used. With an empty list, no session tokens are set
			// and the batch context is not replaced.
			if(headerList.size() > 0){
				
				Header header = headerList.get(0);
				ArrayList<com.solvavo.middleware.registry.vo.Param> configHeaders = header.getParam();
				// This BufferBatchContext is attached to the context after the loop whenever a
				// header entry exists, whether or not any token was put; the loop itself does not
				// fill it.
				BatchContext context = new BufferBatchContext();
				for(com.solvavo.middleware.registry.vo.Param headerParam : configHeaders){
					String headerName = headerParam.getName();
					String headerValue = (String) dataAdapterData.getHeaderMap().get(headerName);
					// Missing or blank header values are skipped, so no empty session token is
					// stored.
					if(StringUtils.isNotBlank(headerValue)){
						dataAdapterData.getContext().putSessionToken(headerName, headerValue);
					}
				}
				dataAdapterData.getContext().setBatchContext(context);
			}
			
			
		} catch (DataAdapterException e) {
			logger.debug("DataAdapterException in Initialization", e);
			throw new DataAdapterConnectorException(DataAdapterConnectorException.ADAPTER_TYPE_ERROR, 500);
		} catch (Exception e) {
			logger.debug("Exception occured while Initialization", e);
			throw new DataAdapterConnectorException(DataAdapterConnectorException.ADAPTER_TYPE_ERROR, 500);
		}

	}

	@Override
	protected void executeStep(CountDownLatch latch) throws DataAdapterConnectorException {
		logger.debug("Executing initialize operation");
		// The handler is local to this method, so processResults has no access to its outcome.
		DataAdapterAsyncHandler<DataAdapter> asyncHandler = new DataAdapterAsyncHandler<DataAdapter>(latch);
		try {
			getDataAdapterData().getDataAdapter().initialize(new ConnectionProperties(connMap), dataAdapterData.getContext(), asyncHandler);
		} catch (DataAdapterException e) {
			logger.error("Unable to perform the Initialize Operation", e);
			throw new DataAdapterConnectorException(DataAdapterConnectorException.ADAPTER_TYPE_ERROR, 500);
		}
		waitForResults(latch);
	}

	@Override
	protected void processResults(Result results) {
		logger.debug("Processing the results in Initialization.");
	}

}
