/*
 * Abstract base for asynchronous adapter connectors. executeAsync checks throttling, builds a
 * fresh Context per call and hands it to the subclass's executeAsyncCore. Failures from that
 * sequence are reported through the AsyncHandler held by the caller's context instead of being
 * thrown. processResponse is the completion path: it applies any stored HTTP status, runs output
 * handling, the output mapper and post-processing, and adds buffer-based paging params. It then
 * calls onSuccess or onError on the handler, always passing the caller's context. The static
 * helpers copy cached results onto the request and response and rebuild the OData string after
 * template params are filled.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.mapper.exception.MapperException;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;
import com.wellato.middleware.admin.engine.util.AdminEngineUtils;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.workflow.WorkflowUtils;
import com.solvavo.middleware.connectors.AbstractAdapterEventNotifier;
import com.solvavo.middleware.connectors.AsyncConnector;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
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
import com.temenos.tracer.TemnSpan;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public abstract class DataAdapterAsyncConnector extends AbstractAdapterEventNotifier implements AsyncConnector {

	/**
	 * Null until setServiceDelegate is called, so getServiceDelegate can return null.
	 */
	private ServiceDelegate serviceDelegate;

	@Override
	public void setServiceDelegate(ServiceDelegate serviceDelegate) {
		this.serviceDelegate = serviceDelegate;
	}

	@Override
	public void executeAsync(ServiceMetadata serviceMetadata, DataControllerRequest request,
			DataControllerResponse response, Context parentContext, Map<String, Object> config) {
		// The span is stopped in the finally block whether the call succeeds or fails.
		final Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "executeAsync");
		try {
			// Throttling is checked before any context is built, so a throttled request reaches
			// the catch block and never reaches executeAsyncCore.
			ThrottleUtil.checkThrottled(serviceMetadata, request);
			Context context = prepareContext(serviceMetadata, request, response, parentContext, config);
			// The subclass gets the new context, whose "parentContext" entry leads back to the
			// caller's context and its handler.
			executeAsyncCore(serviceMetadata, request, response, context, config);
		} catch (Exception ex) {
			// The caller's context must carry an AsyncHandler of Result; the cast is unchecked, so
			// a handler of another type fails only when it is used.
			@SuppressWarnings("unchecked")
			AsyncHandler<Result> asyncHandler = (AsyncHandler<Result>) parentContext.getHandler();
			asyncHandler.onError(DataAdapterExceptionHelper.getDataAdapterException(ex), parentContext);
		} finally {
			Tracer.stopSpan(span);
		}
	}

	protected void constructMetadata(DataAdapterData adapterData, final Map<String, Object> config,
			final Service service, final DataControllerRequest request) throws DataAdapterConnectorException {
		try {
			// The entity metadata JSON is parsed with the adapter's own formatter and stored back
			// on adapterData for later steps.
			Metadata metadata = adapterData.getDataAdapter().getMetaDataExplorer().getMetadataFormatter()
					.fromJSON(adapterData.getEntityMetadataString());
			adapterData.setMetadata(metadata);

		} catch (DataAdapterException e) {
			// The HTTP status and message of the adapter failure are kept; the message becomes the
			// argument of the DATA_ADAPTER_EXCEPTION opstatus.
			throw new DataAdapterConnectorException(e, e.getHttpStatusCode(), Opstatus.DATA_ADAPTER_EXCEPTION,
					new Object[] { e.getMessage() });
		}
	}

	/**
	 * Anything this hook throws is caught in executeAsync and sent to the handler's onError.
	 */
	protected abstract void executeAsyncCore(ServiceMetadata serviceMetadata, DataControllerRequest request,
			DataControllerResponse response, Context parentContext, Map<String, Object> config) throws Exception;

	protected ServiceDelegate getServiceDelegate() {
		return this.serviceDelegate;
	}

	protected static void addResultFromCache(DataControllerRequest request, DataControllerResponse response,
			Object resultFromCache) {
		// String.valueOf turns a null cache entry into the text "null" instead of failing; the
		// same string goes to both request and response.
		String responseFromCache = String.valueOf(resultFromCache);
		request.setAttribute("chunkedresults_json", responseFromCache);
		response.setAttribute("chunkedresults_json", responseFromCache);
	}

	protected static String prepareOdataStringAndCriteria(DataControllerRequest request, Map<String, Object> inputMap,
			Map<String, Object> config, Service service, DataAdapterInputHandler dataAdapterInputHandler,
			Context context) throws DataAdapterConnectorException, ConnectorException {
		String odataString = dataAdapterInputHandler.getOdataString(request, inputMap, config, service);
		// The rebuild happens only when the service input has a mapper and the config is not a
		// binary operand. Template params are written into inputMap first, so the second
		// getOdataString call sees them. Otherwise the first string is returned and no "criteria"
		// attribute is set.
		if (MapperUtility.isMapperInServiceInput(service) && !MapperUtility.isBinaryOperand(config)) {
			dataAdapterInputHandler.populateTemplateParams(request, service, inputMap);

			odataString = dataAdapterInputHandler.getOdataString(request, inputMap, config, service);
			request.setAttribute("criteria", DataAdapterData.prepareCriteria(odataString, context));

		}

		return odataString;
	}

	private Context prepareContext(ServiceMetadata serviceMetadata, DataControllerRequest request,
			DataControllerResponse response, Context parentContext, Map<String, Object> config) {
		// Each call gets a fresh context; processResponse later reads "parentContext" from it to
		// reach the caller's handler.
		Context context = new Context();

		context.put("parentContext", parentContext);
		context.put("config", config);
		context.put("serviceMetadata", serviceMetadata);
		context.put("emailConfigurationProvider",
				WorkflowUtils.getEmailConfigProvider(TenantUtilities.getTenantBeanFromDCRequest(request)));
		context.put("adminConfigurationProvider",
				AdminEngineUtils.getAdminConfigProvider(TenantUtilities.getTenantBeanFromDCRequest(request)));
		context.put("request", request);
		context.put("response", response);
		context.put("connector", this);
		context.put("eventObserverID", MiddlewareUtils.getEventObserverID(request));
		// The PUID comes from the claims token in the authorization header and is stored only when
		// non-blank.
		String puid = IdentityUtils.getPuidFromClaimsToken(request.getHeader("X-Kony-Authorization"));
		if (StringUtils.isNotBlank(puid)) {
			context.put("KONY_SERVER_FILE_SERVICE_PUID", puid);
		}
		return context;
	}

    private Result applyMapperOnResponse(Service service, DataControllerRequest request, Result result)
            throws MapperException {
        return MapperUtility.applyMapperOnResult(request, service, result, this);
    }

    @SuppressWarnings("unchecked")
    void processResponse(ServiceMetadata serviceMetadata, DataControllerRequest request,
            DataControllerResponse response, Context context, Result finalResult,
            Map<String, Object> configMap, AsyncHandler<Result> asyncHandler, String observerID) {
        // Read before the try so every error branch can also pass the caller's context to the
        // handler.
        Context parentContext = (Context) context.get("parentContext");
        try {
            // Setting http status code, if the context holds one
            Object statusCode = context.get("httpStatusCode");
            if (statusCode != null) {
                // The value is parsed from its string form, so "404" sets status 404. A
                // non-numeric value throws NumberFormatException, which ends in the generic catch
                // as a 500 error.
                response.setStatusCode(Integer.parseInt(statusCode.toString()));
            }
            new DataAdapterOutputHandler().processOutput(serviceMetadata.getService(), request, response,
                    finalResult);
            /*
             * Added request attribute eventObserverID to pick event notifications from the
             * postprocessor pipeline only for the corresponding request thread.
             */
            request.addRequestParam_("eventObserverID", observerID);

            // Apply output mapper on Result here if required.
            finalResult = applyMapperOnResponse(serviceMetadata.getService(), request, finalResult);
            // When the mapper yields null, post-processing is skipped.
            if (finalResult != null) {
                final AppVersion appVersion = serviceMetadata.getAppMetadata()
                        .getApplicationVersion();
                finalResult = PostProcessUtils.execute(serviceMetadata.getService(), configMap,
                        null, finalResult, request, response, appVersion, this);

            }

            // If this is buffer based pagination, save pointer and has more record in result
            BatchContext batchContext = context.getBatchContext();
            // Only buffer-based batches add paging params. For pointer "b2" with more batches
            // left, the result gets nextBatchId=b2 and hasMoreRecords="true". A blank pointer adds
            // neither param, even when more batches exist.
            if (batchContext != null && batchContext.getBatchType() == BatchContext.BATCHTYPE.BUFFER_BASED) {

                final String batchPointer = batchContext.getBatchPointer();
                final boolean hasMoreBatch = batchContext.hasMoreBatch();

                if (StringUtils.isNotBlank(batchPointer)) {
                    finalResult.addParam(new com.solvavo.middleware.dataobject.Param("nextBatchId", batchPointer));
                    finalResult.addParam(new com.solvavo.middleware.dataobject.Param("hasMoreRecords",
                            String.valueOf(hasMoreBatch)));
                }
            }

            // Success is delivered with the caller's context, not the working context built in
            // prepareContext.
            asyncHandler.onSuccess(finalResult, parentContext);
        } catch (ConnectorException e) {
            // Connector and mapper failures are converted with their own details kept.
            asyncHandler.onError(DataAdapterExceptionHelper.getDataAdapterException(e), parentContext);
        } catch (MapperException e) {
            asyncHandler.onError(DataAdapterExceptionHelper.getDataAdapterException(e), parentContext);
        } catch (Exception e) {
            // Any other failure becomes a 500 with the unexpected-exception opstatus; the message
            // falls back to toString when it is blank.
            String errorMessage=StringUtils.isNotBlank(e.getMessage())?e.getMessage():e.toString();
            asyncHandler.onError(DataAdapterExceptionHelper
                    .getDataAdapterException(errorMessage, Opstatus.OBJECT_SERVICES_UNEXPECTED_EXCEPTION.getCode(), 500), parentContext);
        }
    }
}
