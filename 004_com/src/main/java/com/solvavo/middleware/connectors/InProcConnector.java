/*
 * Runs another service, possibly of a different app, inside the same process and returns its
 * result, mapped by the calling service's mapper. execute resolves the target from the service's
 * "service" config parameter and copies the computed input map into the request as string
 * parameters. It then hands the target to the ServiceDelegate stored by setCallingProcessor, which
 * therefore must be called first.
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

import org.apache.log4j.Logger;

public class InProcConnector implements Connector {


    private static final Logger logger = Logger.getLogger(InProcConnector.class);
    private ServiceDelegate svcDelegate;

    /**
     * Any other processor type leaves svcDelegate unchanged, which may be null, and execute then
     * fails with a ConnectorException.
     */
    @Override
    public void setCallingProcessor(Processor processor) {
        if (processor instanceof ServiceDelegate) {
            svcDelegate = (ServiceDelegate) processor;
        }
    }

    /**
     * Every failure is logged and thrown as a ConnectorException; one from throttling or from the
     * target service keeps its opstatus.
     */
    @Override
    public Result execute(Service service, DataControllerRequest request, DataControllerResponse response) throws ConnectorException {
        Result result = null;
        try {
            ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
            // Throttling is checked against the calling service before any input is processed.
            ThrottleUtil.checkThrottled(serviceMetadata, request);

            IServiceInputHandler wsinput = getInputHandler();
            ConfigParam configParam = service.getServiceConfig().getConfigParam("service");

            String inlineAppId = configParam.getAppid();
            String inlineServiceId = configParam.getValue();
            // Each input value is added to the shared request through toString, so the target
            // service sees them as ordinary request parameters.
            Map<String, Object> inputMap = wsinput.getInputMap(request, null, service, null);

            Set<String> inputMapKeys = inputMap.keySet();
            for (String key : inputMapKeys) {
                request.addRequestParam_(key, inputMap.get(key).toString());
            }
            // The target app's runtime version is looked up in the calling app's cache, and the
            // resulting app version selects the metadata holding the target service.
            String inlineAPIVersion = MiddlewareUtils.getRuntimeVersion(serviceMetadata.getAppMetadata().getAppCache(), inlineAppId);
            AppVersion inlineAppVersion = new AppVersion(inlineAppId, inlineAPIVersion);
            ApplicationMetadata appMetadata = (ApplicationMetadata) serviceMetadata.getAppMetadata().getAppCache().getAppMetadata(inlineAppVersion);
            Service inProcService = appMetadata.getServiceMetadata(inlineServiceId).getService();
            result = svcDelegate.execute(inProcService, request, response);
            // The calling service's mapper is applied to the target's result, not the target's own
            // mapper.
            result = MapperUtility.applyMapperOnResult(request, service, result, null);
        } catch (ProcessorException e) {
            logger.error("Problem Executing:", e);
            throw new ConnectorException("inProcConnector", e.getOpstatusCode(), e.getMessage(), e.getHttpStatusCode(), e);
        } catch (Exception e) {
            logger.error("Problem Executing:", e);
            // A ConnectorException is rethrown unchanged; any other exception gets the
            // unknown-connector opstatus and the calling service's id.
            throw e instanceof ConnectorException ? (ConnectorException) e
                    : new ConnectorException("inProcConnector", e, Opstatus.CONNECTOR_UNKNOWN_ERROR, service.getId(), e.getMessage());
        }

        return result;
    }

    private IServiceInputHandler getInputHandler() {
        // A new handler is created per call, so no input state is kept between executions.
        return new ServiceInputHandler();
    }

}
