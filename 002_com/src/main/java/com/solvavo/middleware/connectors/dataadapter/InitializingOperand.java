/*
 * Prepares everything a data adapter needs before it starts serving a request, then either calls
 * the adapter's initialize or skips it. For a custom adapter whose processed service config
 * already holds "ConnectionInfoKey", that value is copied into the adapter context and executeStep
 * reports success at once. Otherwise preExecuteStep fills connMap from the adapter's connection
 * and login input definitions and the storage properties, and executeStep hands connMap to
 * initialize. In both cases, non-blank request headers become session tokens in the context.
 * connMap is shared between the two steps, so preExecuteStep must run before executeStep.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.DataAdapterFactory;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.BufferBatchContext;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.model.ConnectionInput;
import com.wellato.adapter.metadata.model.ConnectionInputMetadata;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class InitializingOperand extends AbstractOperand<DataAdapter> {

    private final Map<String, Object> connMap = new HashMap<>();

    @Override
    protected void preExecuteStep(Result result, AsyncHandler<Result> asyncHandler) throws DataAdapterException {

        // The handler is built from this operand and the caller's handler, and executeStep hands
        // it to the adapter or to the short-cut success call.
        dataAdapterAsyncHandler = new DataAdapterAsyncHandler<>(this, asyncHandler);

        String adapterType = getDataAdapterData().getAdapterType();
        ServiceMetadata serviceMetadata = getDataAdapterData().getServiceMetadata();
        TenantBean<AppCache> tenantBean = TenantUtilities
                .getTenantBeanFromDCRequest(getDataAdapterData().getDataControllerRequest());

        // This condition must stay identical to the one in executeStep; if they diverged,
        // initialize could run with an empty connMap, or be skipped after connMap was built.
        if (adapterType.equals(DataAdapterFactory.DataAdapterType.CUSTOM.toString())
                && serviceMetadata.getProcessedConfigMap().containsKey("ConnectionInfoKey")) {
            // If connection data is present in service configuration, copy it directly
            getDataAdapterData().getContext().put("ConnectionInfoKey",
                    serviceMetadata.getProcessedConfigMap().get("ConnectionInfoKey"));
        } else {
            // If connection data is not provided in service configuration, get it's metadata from data adapter
            ConnectionInputMetadata connectionInputMetadata = getDataAdapterData().getDataAdapter().getMetaDataExplorer()
                    .getConnectionInputMetadata();

            Map<String, Map<String, Object>> assetTypeMap = serviceMetadata.getAppMetadata().getAssetMap();
            Map<String, Object> assetMap = null;
            if (assetTypeMap != null && assetTypeMap.size() > 0) {
                // Only the first value the map's iterator yields is used, so with several asset
                // types the rest are ignored; with a null or empty map, assetMap stays null.
                assetMap = assetTypeMap.values().iterator().next();
            }

            // preprocessing connection config
            if (connectionInputMetadata != null) {
                List<ConnectionInput> conInputMetadataList = connectionInputMetadata.getConnectionInputList();
                try {
                    // Connection inputs are resolved against the service config and asset map into
                    // connMap; connector exceptions are rethrown as DataAdapterException so
                    // callers see a single exception type.
                    DataAdapterUtil.populateConnectionInputGroupMetadata(conInputMetadataList,
                            getDataAdapterData().getConfig(), connMap, assetMap, null, null, null);
                    // add storage connection properties
                    DataAdapterUtil.addStorageConnectionProperties(serviceMetadata, connMap, null,
                            tenantBean.getAppCache().getSchemaName());
                } catch (DataAdapterConnectorException e) {
                    throw DataAdapterExceptionHelper.getDataAdapterException(e);
                }
            }

            // Login inputs are merged into the same connMap, so connection and login values reach
            // initialize together as one ConnectionProperties.
            ConnectionInputMetadata loginInputMetadata = getDataAdapterData().getDataAdapter().getMetaDataExplorer()
                    .getLoginInputMetadata();
            // preprocessing login config
            if (loginInputMetadata != null) {
                List<ConnectionInput> loginProperties = loginInputMetadata.getConnectionInputList();
                try {
                    DataAdapterUtil.populateConnectionInputGroupMetadata(loginProperties,
                            getDataAdapterData().getConfig(), connMap, assetMap, null, null, null);
                }
                catch (DataAdapterConnectorException e) {
                    throw DataAdapterExceptionHelper.getDataAdapterException(e);
                }
            }
        }

        Map<String, String> headerList=getDataAdapterData().getHeaderMap();
        // With no headers the context's batch context is left untouched.
        if (headerList.size() > 0) {
            // A fresh BufferBatchContext is attached whenever at least one header exists, even if
            // every header value is blank.
            BatchContext batchContext = new BufferBatchContext();
            for (Map.Entry<String, String> headerParam : headerList.entrySet())
            {
                String headerName = headerParam.getKey();
                String headerValue = headerParam.getValue();
                // Null, empty or whitespace-only values are skipped, so they never become session
                // tokens.
                if (StringUtils.isNotBlank(headerValue))
                {
                    getDataAdapterData().getContext().putSessionToken(headerName,headerValue);
                }
            }
            getDataAdapterData().getContext().setBatchContext(batchContext);
        }
    }

    @Override
    protected void executeStep() throws DataAdapterException {
        if (getDataAdapterData().getAdapterType().equals(DataAdapterFactory.DataAdapterType.CUSTOM.toString())
                && getDataAdapterData().getServiceMetadata().getProcessedConfigMap().containsKey("ConnectionInfoKey")) {
            // No adapter call is made here: the handler is told of success with a null result and
            // the current context, since the connection info was already copied in preExecuteStep.
            dataAdapterAsyncHandler.onSuccess(null, getDataAdapterData().getContext());
        } else {
            // connMap holds whatever preExecuteStep gathered; when neither metadata set was
            // present it is empty.
            getDataAdapterData().getDataAdapter().initialize(new ConnectionProperties(connMap), getDataAdapterData().getContext(),
                    dataAdapterAsyncHandler);
        }
    }

    @Override
    protected void processResults(DataAdapter dataAdapterResult) {
        // This operation doesn't need to add anything to result
    }

    @Override
    protected String getOperandName() {
        return "initialize";
    }

    @Override
    protected int getOpstatusCode() {
        return Opstatus.DATA_ADAPTER_INITIALIZE_OPERATOR_ERROR.getCode();
    }
}
