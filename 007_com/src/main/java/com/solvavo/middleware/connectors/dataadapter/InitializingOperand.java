/*
 * Prepares and runs the initialize step of a data adapter operand. preExecuteStep creates the
 * async handler and then takes one of two paths. For a CUSTOM adapter whose processed config holds
 * "ConnectionInfoKey", it copies that key into the adapter context. Otherwise it fills connMap
 * from connection-input metadata, config, asset data and storage properties. It then copies
 * request header values into the context as session tokens. executeStep repeats the same test and
 * either reports success at once or calls initialize with connMap, so preExecuteStep must run
 * first. processResults records nothing.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.DataAdapterFactory;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.criteria.BufferBatchContext;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.model.ConnectionInput;
import com.wellato.adapter.metadata.model.ConnectionInputMetadata;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Header;
import com.solvavo.middleware.registry.vo.Param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings({"rawtypes"})
public class InitializingOperand extends AbstractOperand<DataAdapter> {

    // Filled only by preExecuteStep and wrapped into ConnectionProperties by executeStep; nothing
    // in this class clears it, so a reused instance keeps earlier entries.
    private final Map<String, Object> connMap = new HashMap<String, Object>();

    public InitializingOperand() {
    }

    /**
     * Prepares the connection properties and session headers used to initialize the data adapter.
     */
    @Override
    protected void preExecuteStep(Result result, AsyncHandler<Result> asyncHandler) throws DataAdapterException {

        // Created here so the adapter's callbacks are routed back through this operand to the
        // caller's handler; executeStep relies on this field being set first.
        dataAdapterAsyncHandler = new DataAdapterAsyncHandler<DataAdapter>(this, asyncHandler);
        String adapterType = this.getDataAdapterData().getAdapterType();
        ServiceMetadata serviceMetadata = this.getDataAdapterData().getServiceMetadata();

        // This test must stay identical to the one in executeStep, or initialize could run with an
        // empty connMap, or the context key could go missing.
        if (adapterType.equals(DataAdapterFactory.DataAdapterType.CUSTOM.toString())
                && serviceMetadata.getProcessedConfigMap().containsKey("ConnectionInfoKey")) {
            this.getDataAdapterData().getContext().put("ConnectionInfoKey",
                    serviceMetadata.getProcessedConfigMap().get("ConnectionInfoKey"));

        } else {
            ConnectionInputMetadata connectionInputMetadata =
                    this.getDataAdapterData().getDataAdapter().getMetaDataExplorer().getConnectionInputMetadata();
            List<ConnectionInput> conInputMetadataList = connectionInputMetadata.getConnectionInputList();

            Map<String, Map<String, Object>> assetTypeMap = serviceMetadata.getAppMetadata().getAssetMap();

            Map<String, Object> assetMap = null;
            // Only the first value in the map's iteration order is used; with no asset types,
            // assetMap stays null and is passed on as null.
            if (assetTypeMap != null && assetTypeMap.size() > 0) {
                assetMap = assetTypeMap.values().iterator().next();
            }

            try {
                DataAdapterUtil.populateConnectionInputGroupMetadata(conInputMetadataList,
                        this.getDataAdapterData().getConfig(), connMap, assetMap, null, null);

                DataAdapterUtil.addStorageConnectionProperties(serviceMetadata, connMap, null);

            } catch (DataAdapterConnectorException e) {

                // Rewraps the connector exception, keeping its message and cause, so it fits this
                // method's throws clause.
                throw new DataAdapterException(e.getMessage(), e);
            }

        }

        List<Header> headerList = serviceMetadata.getService().getServiceInput().getHeaders();
        // Only the first header group is read; with no groups, no session tokens are added and the
        // context's batch context is left as it was.
        if (headerList.size() > 0) {
            Header header = headerList.get(0);
            ArrayList<Param> params = header.getParam();
            BufferBatchContext context = new BufferBatchContext();
            for (Param headerParam : params) {
                String headerName = headerParam.getName();
                // Looks up the request header whose name matches the declared parameter; the value
                // is cast to String.
                String headerValue = (String) this.getDataAdapterData().getHeaderMap().get(headerName);
                // Missing or blank header values are skipped, so the context only receives tokens
                // that have content.
                if (StringUtils.isNotBlank(headerValue)) {
                    this.getDataAdapterData().getContext().putSessionToken(headerName, headerValue);
                }
            }
            this.getDataAdapterData().getContext().setBatchContext(context);

        }
    }

    @Override
    protected void executeStep() throws DataAdapterException {
        String adapterType = this.getDataAdapterData().getAdapterType();
        ServiceMetadata serviceMetadata = this.getDataAdapterData().getServiceMetadata();

        if (adapterType.equals(DataAdapterFactory.DataAdapterType.CUSTOM.toString())
                && serviceMetadata.getProcessedConfigMap().containsKey("ConnectionInfoKey")) {

            // The adapter is not initialized on this path; success is signalled with a null result
            // and the context that already carries the connection info key.
            dataAdapterAsyncHandler.onSuccess(null, this.getDataAdapterData().getContext());
        } else {
            // The result arrives asynchronously through dataAdapterAsyncHandler rather than as a
            // return value.
            this.getDataAdapterData().getDataAdapter().initialize(new ConnectionProperties(connMap),
                    this.getDataAdapterData().getContext(), dataAdapterAsyncHandler);
        }
    }

    // Left empty: the outcome of initialization is only signalled through the handler and adds
    // nothing to the Result.
    @Override
    protected void processResults(DataAdapter dataAdapterResult) {

    }

    @Override
    protected String getOperandName() {
        return "initialize";
    }

    @Override
    protected String getErrorCode() {
        return DataAdapterConnectorException.INITIALIZE_OPERATOR_ERROR;
    }
}
