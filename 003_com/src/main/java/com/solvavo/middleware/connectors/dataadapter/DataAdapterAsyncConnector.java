/*
 * Base for connectors that run a service through the data adapter asynchronously. executeAsync
 * first checks throttling, then builds a child Context that carries the parent context, config,
 * metadata, request, response and this connector, and hands it to the subclass's executeAsyncCore.
 * Exceptions from these steps are not rethrown. Each one is converted to a DataAdapterException
 * and passed to the handler held by the parent context. Static and protected helpers let
 * subclasses parse entity metadata, store cached output and build the OData string and criteria.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;
import com.solvavo.middleware.appservices.workflow.WorkflowUtils;
import com.solvavo.middleware.connectors.AbstractAdapterEventNotifier;
import com.solvavo.middleware.connectors.AsyncConnector;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.services.ServiceDelegate;
import com.solvavo.middleware.throttle.ThrottleUtil;
import com.solvavo.middleware.utilities.IdentityUtils;
import com.solvavo.middleware.utilities.MapperUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class DataAdapterAsyncConnector extends AbstractAdapterEventNotifier implements AsyncConnector {

    /**
     * Stays null until setCallingProcessor on DataAdapterConnector, or another caller, injects it.
     */
    private ServiceDelegate serviceDelegate;

    @Override
    public void setServiceDelegate(ServiceDelegate serviceDelegate) {
        this.serviceDelegate = serviceDelegate;
    }

    /**
     * The parent context must hold an AsyncHandler<Result>, because the catch block casts its
     * handler to that type. Errors thrown by the throttle check, by context setup or by
     * executeAsyncCore are all reported there.
     */
    @Override
    public void executeAsync(ServiceMetadata serviceMetadata,
            DataControllerRequest request,
            DataControllerResponse response,
            Context parentContext,
            Map<String, Object> config) {
        try {
            ThrottleUtil.checkThrottled(serviceMetadata, request);
            Context context = prepareContext(serviceMetadata, request, response, parentContext, config);
            executeAsyncCore(serviceMetadata, request, response, context, config);
        } catch (Exception ex) {
            // The error goes to the parent context's handler, and the parent context is passed
            // along with it, not the child context built above.
            AsyncHandler<Result> asyncHandler = (AsyncHandler<Result>) parentContext.getHandler();
            asyncHandler.onError(DataAdapterExceptionHelper.getDataAdapterException(ex), parentContext);
        }
    }

    /**
     * Parses the adapter data's JSON entity metadata string with the adapter's own formatter and
     * stores the result on the adapter data. An adapter failure is rethrown as a connector
     * exception that keeps its HTTP status and message and carries the DATA_ADAPTER_EXCEPTION
     * opstatus.
     */
    protected void constructMetadata(DataAdapterData adapterData, Map<String, Object> config, Service service,
            DataControllerRequest request) throws DataAdapterConnectorException {
        try {
            Metadata metadata = adapterData.getDataAdapter().getMetaDataExplorer().getMetadataFormatter()
                    .fromJSON(adapterData.getEntityMetadataString());
            adapterData.setMetadata(metadata);
        } catch(DataAdapterException e) {
            throw new DataAdapterConnectorException(e, e.getHttpStatusCode(), Opstatus.DATA_ADAPTER_EXCEPTION, e.getMessage());
        }
    }

    protected abstract void executeAsyncCore(ServiceMetadata serviceMetadata,
            DataControllerRequest request,
            DataControllerResponse response,
            Context context, Map<String,Object> config) throws Exception;

    protected ServiceDelegate getServiceDelegate() {
        return serviceDelegate;
    }

    /**
     * String.valueOf turns a null cache entry into "null". The same string is set on both the
     * request and the response under "chunkedresults_json".
     */
    protected static void addResultFromCache(DataControllerRequest request, DataControllerResponse response, Object resultFromCache) {
        final String responseFromCache = String.valueOf(resultFromCache);
        request.setAttribute("chunkedresults_json", responseFromCache);
        response.setAttribute("chunkedresults_json", responseFromCache);
    }

    /**
     * Builds the OData string from the input. When the service input uses a mapper and the config
     * is not a binary operand, template parameters are filled into the input map and the string is
     * rebuilt, so the second string includes them. Criteria derived from that string are then
     * stored on the request. In every other case the first string is returned and no criteria
     * attribute is set.
     */
    protected static String prepareOdataStringAndCriteria(DataControllerRequest request, Map<String,Object> inputMap,
            Map<String,Object> config, Service service,
            DataAdapterInputHandler dataAdapterInputHandler,
            Context context) throws DataAdapterConnectorException, ConnectorException{
        String odataString = dataAdapterInputHandler.getOdataString(request, inputMap, config, service);
        if (MapperUtility.isMapperInServiceInput(service) && !MapperUtility.isBinaryOperand(config)) {
            dataAdapterInputHandler.populateTemplateParams(request, service, inputMap);
            odataString = dataAdapterInputHandler.getOdataString(request, inputMap, config, service);
            request.setAttribute("criteria", DataAdapterData.prepareCriteria(odataString, context));
        }
        return odataString;
    }

    /**
     * Creates a new context instead of reusing the parent, with the parent kept under
     * "parentContext" so that both remain reachable.
     */
    private Context prepareContext(ServiceMetadata serviceMetadata, DataControllerRequest request,
            DataControllerResponse response, Context parentContext, Map<String, Object> config) {
        final Context context = new Context();
        context.put("parentContext", parentContext);
        context.put("config", config);
        context.put("serviceMetadata", serviceMetadata);
        context.put("emailConfigurationProvider",
                WorkflowUtils.getEmailConfigProvider(TenantUtilities.getTenantBeanFromDCRequest(request)));
        context.put("request", request);
        context.put("response", response);
        context.put("connector", this);
        context.put("eventObserverID", MiddlewareUtils.getEventObserverID(request));
        // The PUID is taken from the claims token in the authorization header and stored only when
        // it is not blank.
        final String puid = IdentityUtils.getPuidFromClaimsToken(request.getHeader("X-Kony-Authorization"));
        if (StringUtils.isNotBlank(puid)) {
            context.put("KONY_SERVER_FILE_SERVICE_PUID",puid);
        }
        return context;
    }
}
