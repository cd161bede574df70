/*
 * Runs a service of another app in the same process, without a network call. execute reads the
 * target app id and service id from the calling service's "service" config parameter. It then
 * copies the caller's input parameters onto the shared request, resolves the target app's runtime
 * version and metadata through the app cache, and hands the target service to the ServiceDelegate.
 * setCallingProcessor must have received a ServiceDelegate before execute is called.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.ServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.services.ServiceDelegate;
import com.solvavo.middleware.throttle.ThrottleUtil;
import com.solvavo.middleware.utilities.MapperUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InProcConnector implements Connector {

    private static final Logger LOGGER = LogManager.getLogger(InProcConnector.class);

    private ServiceDelegate svcDelegate;

    /**
     * Any processor that is not a ServiceDelegate is ignored, leaving svcDelegate null so execute
     * fails with a ConnectorException.
     */
    @Override
    public void setCallingProcessor(Processor processor) {
        if(processor instanceof ServiceDelegate){
            this.svcDelegate =(ServiceDelegate) processor;
        }
    }

    @Override
    public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
            throws ConnectorException{
        // Every failure is logged and thrown as a ConnectorException; one from throttling or from
        // the target service keeps its opstatus.
        Result result=null;
        try{
            ServiceMetadata	serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
            // Throttle limits of the calling service are checked before any input is copied or the
            // target service runs.
            ThrottleUtil.checkThrottled(serviceMetadata, request);
            IServiceInputHandler wsinput = getInputHandler();


            // getAppid names the app that owns the target service and getValue names the target
            // service; a missing "service" parameter fails here and ends in the generic
            // ConnectorException below.
            ConfigParam configParam=service.getServiceConfig().getConfigParam("service"); //$NON-NLS-1$
            String inlineAppId=configParam.getAppid();
            String inlineServiceId=configParam.getValue();

            Map<String, Object> inputMap = wsinput.getInputMap(request, null, service, null);
            Set<String> inputMapKeys = inputMap.keySet();
            // Each input value is stored on the request as its toString text, so the target
            // service receives the caller's inputs as ordinary request parameters; a null value
            // throws and takes the generic error path.
            for (String key : inputMapKeys) {
                request.addRequestParam_(key, inputMap.get(key).toString());
            }

            // The target version is whatever runtime version the caller's app cache holds for
            // inlineAppId; that version and the app id select the ApplicationMetadata used next.
            String inlineAPIVersion = MiddlewareUtils.getRuntimeVersion(serviceMetadata.getAppMetadata().getAppCache(), inlineAppId);

            AppVersion inlineAppVersion = new AppVersion(inlineAppId, inlineAPIVersion);

            ApplicationMetadata appMetadata = serviceMetadata.getAppMetadata().getAppCache().getAppMetadata(inlineAppVersion);

            Service inProcService = appMetadata.getServiceMetadata(inlineServiceId).getService();
            // The delegate runs with the same request and response objects as the caller, so
            // parameters added above are visible to it.
            result=svcDelegate.execute(inProcService, request, response);
            // Apply mapper on Inproc Service Invocation
            result = MapperUtility.applyMapperOnResult(request, service, result, null);
        }catch(ProcessorException e){
            LOGGER.error("Problem Executing:", e);
            // Carries the target service's opstatus code and HTTP status code forward, so the
            // caller reports the same failure codes.
            throw new ConnectorException("inProcConnector", e.getOpstatusCode(), e.getMessage(), e.getHttpStatusCode(), e);
        }catch(Exception e){
            LOGGER.error("Problem Executing:", e);
            throw e instanceof ConnectorException ? (ConnectorException) e
                    : new ConnectorException("inProcConnector", e, Opstatus.CONNECTOR_UNKNOWN_ERROR, service.getId(), e.getMessage());
        }
        return result;
    }

    private IServiceInputHandler getInputHandler() {
        return new ServiceInputHandler();
    }

}
