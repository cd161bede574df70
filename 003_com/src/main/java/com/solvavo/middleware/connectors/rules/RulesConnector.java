/*
 * Wires a connector that runs rule templates instead of calling a remote backend. The base
 * connector parses input as JSON and gets a RulesDataProvider, which fires the rules against the
 * input map and result. Output goes through a JSON handler that ignores empty responses. Input and
 * output events come from the data provider rather than from the connector's event types, and
 * endpoint URL validation is a no-op. When the template is loaded into the config map, a runtime
 * asset variant is preferred over the design-time one.
 */
package com.solvavo.middleware.connectors.rules;

import com.wellato.adapter.event.DataAdapterEventType;
import com.solvavo.middleware.common.DataProvider;
import com.solvavo.middleware.connectors.BaseConnector;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.IServiceOutputHandler;
import com.solvavo.middleware.connectors.json.JSONInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This connector has implementation to facilitate rule-engine based authoring right through API Console.
 */
public class RulesConnector extends BaseConnector {

    @Override
    protected DataProvider getDataProvider(Service service, Map<String, Object> configMap,
        DataControllerRequest request, Map<String, Object> inputMap, Result result) throws ConnectorException {

        // The connector itself is passed as the event notifier, which RulesDataProvider uses to
        // send its BackendRequest and BackendResponse events.
        return new RulesDataProvider(service, this, inputMap, result);
    }

    @Override
    protected IServiceInputHandler getInputHandler() {
        return new JSONInputHandler();
    }

    @Override
    protected IServiceOutputHandler getOutputHandler() {
        return new RulesOutputHandler();
    }

    @Override
    protected DataAdapterEventType getInputEventType() {
        // for now, notifying done in dataprovider
        return null;
    }

    @Override
    protected DataAdapterEventType getOutputEventType() {
        // for now, notifying done in dataprovider
        return null;
    }

    @Override
    protected void validateEndPointUrl(Service service, String endpointUrlStr) throws ConnectorException {
        // do nothing
    }

    /**
     * Load the rules template in runtime, if available. Else, load the design-time template.
     *
     * @param serviceMetadata
     * @param configMap
     * @param assetExtension
     * @param assetType
     * @param assetInputTemplateName
     * @param baseAssetName
     */
    @Override
    protected void populateAssetInConfigMap(ServiceMetadata serviceMetadata, Map<String, Object> configMap,
        String assetExtension, String assetType, String assetInputTemplateName, String baseAssetName) {

        // For a base name such as "loan", the runtime asset looked up is "loan" followed by the
        // runtime suffix constant, which itself ends in the .rules extension.
        String runtimeAssetName = baseAssetName + RulesConstants.RUNTIME_ASSET_NAME_SUFFIX_WITH_EXTENSION;
        String runtimeInputTemplate = (String)
            serviceMetadata.getAppMetadata().getAssetByName(assetType, runtimeAssetName);
        // A blank or missing runtime template falls back to baseAssetName plus assetExtension; if
        // that is also blank, the config map is left unchanged for this key.
        if (StringUtils.isNotBlank(runtimeInputTemplate)) {
            configMap.put(assetInputTemplateName, runtimeInputTemplate);
        } else {
            String assetName = baseAssetName + assetExtension;
            String baseInputTemplate = (String)
                serviceMetadata.getAppMetadata().getAssetByName(assetType, assetName);
            if (StringUtils.isNotBlank(baseInputTemplate)) {
                configMap.put(assetInputTemplateName, baseInputTemplate);
            }
        }
    }

}
