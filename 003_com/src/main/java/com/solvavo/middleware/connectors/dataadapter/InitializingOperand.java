/*
 * Prepares and runs the initialize step of a data adapter. preExecuteStep installs the async
 * handler, fills the connection map and copies request headers into the context as session tokens.
 * executeStep then passes that map to the adapter's initialize. When the adapter is CUSTOM and the
 * service config carries a ConnectionInfoKey, no map is built: the key goes into the context and
 * success is reported at once. Because connMap is filled in preExecuteStep and read in
 * executeStep, the two must run in that order.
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

import org.apache.commons.lang3.StringUtils;

class InitializingOperand extends AbstractOperand<DataAdapter> {

    /**
     * Connection and login properties gathered by prepareConfigMap; executeStep wraps them in
     * ConnectionProperties.
     */
    private final Map<String, Object> connMap = new HashMap<>();

    @Override
    protected void preExecuteStep(Result result, AsyncHandler<Result> asyncHandler) throws DataAdapterException {
        // Wraps the caller's handler together with this operand; executeStep hands this wrapper to
        // the adapter, so it must be set first.
        setDataAdapterAsyncHandler(new DataAdapterAsyncHandler<>(this, asyncHandler));

        String adapterType = getDataAdapterData().getAdapterType();
        ServiceMetadata serviceMetadata = getDataAdapterData().getServiceMetadata();

        TenantBean<AppCache> tenantBean = TenantUtilities
                .getTenantBeanFromDCRequest(getDataAdapterData().getDataControllerRequest());

        // A CUSTOM adapter that already has a ConnectionInfoKey reuses that connection through the
        // context; executeStep repeats this exact test, so the two conditions must stay identical.
        if (DataAdapterFactory.DataAdapterType.CUSTOM.nameEquals(adapterType)
                && serviceMetadata.getProcessedConfigMap().containsKey("ConnectionInfoKey")) {
            getDataAdapterData().getContext().put("ConnectionInfoKey",
                    serviceMetadata.getProcessedConfigMap().get("ConnectionInfoKey"));
        } else {
            prepareConfigMap(serviceMetadata, tenantBean);
        }

        Map<String, String> headerList = getDataAdapterData().getHeaderMap();

        // An empty header map leaves the context's batch context untouched; otherwise a fresh
        // BufferBatchContext is set after the loop.
        if (headerList.size() > 0) {
            BatchContext batchContext = new BufferBatchContext();
            for (Map.Entry<String, String> headerParam : headerList.entrySet()) {
                String headerName = headerParam.getKey();
                String headerValue = headerParam.getValue();
                // Blank or null header values are skipped, so no session token is stored for them.
                if (StringUtils.isNotBlank(headerValue)) {
                    getDataAdapterData().getContext().putSessionToken(headerName, headerValue);
                }
            }

            getDataAdapterData().getContext().setBatchContext(batchContext);
        }

    }

    @Override
    protected void executeStep() throws DataAdapterException {
        // Same condition as in preExecuteStep: the existing connection is reused, and success is
        // reported with a null result, which processResults ignores.
        if (DataAdapterFactory.DataAdapterType.CUSTOM.nameEquals(getDataAdapterData().getAdapterType())
                && getDataAdapterData().getServiceMetadata().getProcessedConfigMap()
                        .containsKey("ConnectionInfoKey")) {

            // No need for initialize if the it is already created. So directly
            // call onSuccess listener.
            getDataAdapterAsyncHandler().onSuccess(null, getDataAdapterData().getContext());
        } else {
            getDataAdapterData().getDataAdapter().initialize(new ConnectionProperties(connMap),
                    getDataAdapterData().getContext(), getDataAdapterAsyncHandler());
        }
    }

    @Override
    protected void processResults(DataAdapter dataAdapterResult) {
        // not applicable for initialize
    }

    @Override
    protected String getOperandName() {
        return "initialize";
    }

    @Override
    protected int getOpstatusCode() {
        return Opstatus.DATA_ADAPTER_INITIALIZE_OPERATOR_ERROR.getCode();
    }

    /**
     * Builds connMap in three passes: connection inputs from the config and the first asset, then
     * storage connection properties using the tenant's schema name, then login inputs. Connector
     * exceptions are rethrown as DataAdapterException.
     */
    private void prepareConfigMap(ServiceMetadata serviceMetadata, TenantBean<AppCache> tenantBean)
            throws DataAdapterException {
        // fetch asset props
        Map<String, Map<String, Object>> assetTypeMap = serviceMetadata.getAppMetadata().getAssetMap();

        Map<String, Object> assetMap = null;
        // The asset used is whichever value the map's iterator yields first; a null or empty asset
        // map leaves assetMap null, and that null is passed on.
        if (assetTypeMap != null && assetTypeMap.size() > 0) {
            // use the first asset
            assetMap = assetTypeMap.values().iterator().next();
        }

        ConnectionInputMetadata connectionInputMetadata = getDataAdapterData().getDataAdapter().getMetaDataExplorer()
                .getConnectionInputMetadata();
        // Without connection input metadata, neither the connection inputs nor the storage
        // properties are added, though login inputs may still be.
        if (connectionInputMetadata != null) {
            List<ConnectionInput> conInputMetadataList = connectionInputMetadata.getConnectionInputList();
            try {
                DataAdapterUtil.populateConnectionInputGroupMetadata(conInputMetadataList, getDataAdapterData().getConfig(), connMap, assetMap,
                        null, null, null);
                // tenantBean must be non-null here, since its app cache supplies the schema name.
                DataAdapterUtil.addStorageConnectionProperties(serviceMetadata, connMap, null,
                        tenantBean.getAppCache().getSchemaName());
            } catch (DataAdapterConnectorException e) {
                throw DataAdapterExceptionHelper.getDataAdapterException(e);
            }
        }

        ConnectionInputMetadata loginInputMetadata = getDataAdapterData().getDataAdapter().getMetaDataExplorer()
                .getLoginInputMetadata();
        // Login inputs go into the same connMap after the connection inputs.
        if (loginInputMetadata != null) {
            List<ConnectionInput> loginProperties = loginInputMetadata.getConnectionInputList();
            try {
                DataAdapterUtil.populateConnectionInputGroupMetadata(loginProperties, getDataAdapterData().getConfig(), connMap, assetMap,
                        null, null, null);
            } catch (DataAdapterConnectorException e) {
                throw DataAdapterExceptionHelper.getDataAdapterException(e);
            }
        }

    }

}
