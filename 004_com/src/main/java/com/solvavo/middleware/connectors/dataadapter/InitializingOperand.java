/*
 * Prepares and runs the data adapter's initialize call for one request. preExecuteStep wraps the
 * caller's handler, then takes one of two routes. A custom adapter whose processed config holds
 * "ConnectionInfoKey" gets that value copied into the context. Any other adapter has connMap
 * filled from the connection and login input metadata. preExecuteStep then stores the tenant's
 * environment id and any non-blank header values in the context. executeStep reads the same
 * condition and connMap, so it must run after preExecuteStep, and the adapter's returned result is
 * discarded.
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
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.TenantUtilities;
import com.temenos.tracer.TemnSpan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

class InitializingOperand extends AbstractOperand<DataAdapter> {

    /**
     * Filled by prepareConfigMap and read by executeStep; in the "ConnectionInfoKey" route it is
     * never filled or read.
     */
    private final Map<String, Object> connMap = new HashMap<>();

    @Override
    protected void preExecuteStep(Result resultInPreExecute, AsyncHandler<Result> asyncHandler) throws DataAdapterException {
		Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "preExecuteStep");
        try {
            // Set before anything else so the callbacks given to the adapter in executeStep report
            // back through this operand to the caller's handler.
            setDataAdapterAsyncHandler(new DataAdapterAsyncHandler<>(this, asyncHandler));
            String adapterType = getDataAdapterData().getAdapterType();
            ServiceMetadata serviceMetadata = getDataAdapterData().getServiceMetadata();
            TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromDCRequest(
                    getDataAdapterData().getDataControllerRequest()
            );
            // executeStep tests the same condition; change both together, or initialize could run
            // with an empty connMap, or be skipped after the properties were prepared.
            if (DataAdapterFactory.DataAdapterType.CUSTOM.nameEquals(adapterType) &&
                    serviceMetadata.getProcessedConfigMap().containsKey("ConnectionInfoKey")) {
                getDataAdapterData().getContext().put("ConnectionInfoKey", serviceMetadata.getProcessedConfigMap().get("ConnectionInfoKey"));
            } else {
                prepareConfigMap(serviceMetadata, tenantBean);
            }
            // Added in both routes, taken from the tenant's ENVIRONMENT_ID environment property.
            getDataAdapterData().getContext().put("TENANT_IDENTIFIER",
                    tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name()));
            Map<String, String> headerMap = getDataAdapterData().getHeaderMap();
            // A fresh empty BufferBatchContext is attached whenever any header exists, even if
            // every value is blank. Only non-blank values become session tokens, so a header with
            // value " " is skipped.
            if (headerMap.size() > 0) {
                BatchContext batchContext = new BufferBatchContext();
                for (Map.Entry<String, String> headerParam : headerMap.entrySet()) {
                    String headerName = headerParam.getKey();
                    String headerValue = headerParam.getValue();
                    if (StringUtils.isNotBlank(headerValue)) {
                        getDataAdapterData().getContext().putSessionToken(headerName, headerValue);
                    }
                }
                getDataAdapterData().getContext().setBatchContext(batchContext);
            }
        } finally {
            Tracer.stopSpan(span);
		}
    }

    @Override
    protected void executeStep() throws DataAdapterException {
		Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "executeStep");
        try {
            // In the connection-key route no adapter call is made: success is signalled at once
            // with a null result and the prepared context.
            if (DataAdapterFactory.DataAdapterType.CUSTOM.nameEquals(getDataAdapterData().getAdapterType()) &&
                    getDataAdapterData().getServiceMetadata().getProcessedConfigMap().containsKey("ConnectionInfoKey")) {
                getDataAdapterAsyncHandler().onSuccess(null, getDataAdapterData().getContext());
            } else {
                getDataAdapterData().getDataAdapter().initialize(new ConnectionProperties(connMap), getDataAdapterData().getContext(), getDataAdapterAsyncHandler());
            }
        } finally {
            Tracer.stopSpan(span);
		}
    }

    @Override
    protected void processResults(DataAdapter dataAdapterResult) {
        // Result of this Operand is not needed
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
     * Fills connMap from the adapter's metadata explorer. Connection inputs come first, plus
     * storage properties for the tenant schema. Login inputs follow in the same map. Both are
     * resolved against the request config and the first asset map.
     */
    private void prepareConfigMap(ServiceMetadata serviceMetadata, TenantBean<AppCache> tenantBean) throws DataAdapterException {
        Map<String, Map<String, Object>> assetTypeMap = serviceMetadata.getAppMetadata().getAssetMap();
        Map<String, Object> assetMap = null;
        // Only the first value of the asset-type map is used, in that map's iteration order; with
        // no asset types, null is passed instead.
        if (assetTypeMap != null && assetTypeMap.size() > 0) {
            assetMap = assetTypeMap.values().iterator().next();
        }
        ConnectionInputMetadata connectionInputMetadata = getDataAdapterData().getDataAdapter().getMetaDataExplorer().getConnectionInputMetadata();
        if (connectionInputMetadata != null) {
            List<ConnectionInput> conInputMetadataList = connectionInputMetadata.getConnectionInputList();
            try {
                DataAdapterUtil.populateConnectionInputGroupMetadata(conInputMetadataList, getDataAdapterData().getConfig(), connMap, assetMap, null, null, null);
                // Storage properties are added only when connection input metadata exists.
                DataAdapterUtil.addStorageConnectionProperties(serviceMetadata, connMap, null, tenantBean.getAppCache().getSchemaName());
            } catch (DataAdapterConnectorException e) {
                // Rewraps the connector exception so the method's declared DataAdapterException is
                // what callers see.
                throw DataAdapterExceptionHelper.getDataAdapterException(e);
            }
        }
        // Login inputs are written into the same connMap after the connection inputs.
        ConnectionInputMetadata loginInputMetadata = getDataAdapterData().getDataAdapter().getMetaDataExplorer().getLoginInputMetadata();
        if (loginInputMetadata != null) {
            List<ConnectionInput> loginProperties = loginInputMetadata.getConnectionInputList();
            try {
                DataAdapterUtil.populateConnectionInputGroupMetadata(loginProperties, getDataAdapterData().getConfig(), connMap, assetMap, null, null, null);
            } catch (DataAdapterConnectorException e) {
                throw DataAdapterExceptionHelper.getDataAdapterException(e);
            }
        }
    }
}
