/*
 * Runs a child service for a composite connector while keeping the child's monitoring data apart
 * from the caller's. setCallingProcessor keeps the processor only when it is a ServiceDelegate,
 * and invokeService later uses that delegate, so it must be set before invokeService runs. Around
 * the delegate call, invokeService swaps a cloned metrics bean into the request, starts a SERVICE
 * timer named and tagged by the protected helpers, and times the backend call. In a finally block
 * it closes the timer and puts the original bean back. Subclasses may override the helpers to
 * change naming, tagging or bean cloning.
 */
package com.solvavo.middleware.connectors;

import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.monitoring.MonitoringProperties;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.services.ServiceDelegate;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractCompositeConnector implements Connector {

    private static final Logger LOGGER = Logger.getLogger(AbstractCompositeConnector.class);

    private ServiceDelegate serviceDelegate;

    @Override
    public void setCallingProcessor(Processor processor) {
        // A processor of any other type leaves the field as it was, so invokeService still depends
        // on an earlier call having set a delegate.
        if (processor instanceof ServiceDelegate) {
            serviceDelegate = (ServiceDelegate) processor;
        }
    }

    protected ServiceDelegate getServiceDelegate() {
        return serviceDelegate;
    }

    protected Result invokeService(String connectorName, Service service, DataControllerRequest request,
            DataControllerResponse response) throws ConnectorException {
        Result res = null;

        // The clone is used only as the context of the backend-request timer below; the delegate
        // itself executes with the original request.
        DataControllerRequest clonedRequest = request.clone();

        // The name is built first because both the cloned metrics bean and the fabric timer are
        // keyed by it.
        String timerName = prepareTimerName(service, request);

        // backup original metricsBean and prepare cloned from parent
        MetricsBean originalMetricsBean = getOriginalMetricsBeanAndPrepareClone(
            request, service.getId(), timerName);

        // prepare timer info
        Map<String, String> additionalTimerInfo = prepareTimerInfo(service, request,
            originalMetricsBean.getServiceName());

        // instantiate fabric timer
        FabricTimer childServiceTimer = FabricTimer.startNew(FabricTimerCategory.SERVICE, timerName,
            null, additionalTimerInfo);

        // The outer finally closes the child timer and restores the original bean whether execute
        // returns or throws, so a failed child cannot leave its cloned bean in the request for the
        // parent.
        try {
            // try-with-resources closes the backend timer before the finally block runs, so
            // backend time is recorded before the SERVICE timer is closed.
            try (MWMetricsTimer orchServiceBackendRequestTimer = new MWMetricsTimer(clonedRequest,
                FabricTimerCategory.BACKEND_REQUEST, "serviceTimeInMillis");) {
                try {
                    // call service execute
                    res = serviceDelegate.execute(service, request, response);
                } catch (ProcessorException pe) {
                    // Only a ProcessorException marks the timer as an error; other exceptions pass
                    // through the finally block without this mark.
                    childServiceTimer.markAsError();
                    // "mask.trace" defaults to false, so the stack trace is logged unless the
                    // property is set to true.
                    if (!ConfigUtility.getBoolean("mask.trace", false)) {
                        LOGGER.error("1582 - Service delegate execute failed", pe);
                    } else {
                        LOGGER.error("1582 - Service delegate execute failed");
                    }
                    // The processor's error code and message are carried over under the
                    // connector's name, with the original exception kept as the cause.
                    throw new ConnectorException(connectorName, pe.getErrorCode(), pe.getMessage(), pe);
                }
            }
        } finally {
            // The request still holds the cloned bean here, so the closing duration goes to the
            // clone before the original bean is put back below.
            MonitoringUtils.closeTimerAndUpdateInternalDurationManually(childServiceTimer,
                MonitoringUtils.getMetricsBeanFromRequest(request), timerName);

            // reset orginalMetricsBean into request
            request.setAttribute("metricsBean", originalMetricsBean);
        }

        // Whatever the delegate returned, null included, is passed straight back.
        return res;
    }

    /**
     * This method would fetch the original metricsBean from context, prepare and set cloned metrics
     * bean in context
     * 
     * @param request
     * @param serviceId
     * @param timerName
     * @return original metricsBean from context
     */
    protected MetricsBean getOriginalMetricsBeanAndPrepareClone(DataControllerRequest request, String serviceId,
                                                                String timerName) {
        // The bean must be read before the clone replaces it, since invokeService restores exactly
        // this instance afterwards.
        MetricsBean originalMetricsBean = MonitoringUtils.getMetricsBeanFromRequestIfNotNullElseDefault(request);
        MonitoringUtils.prepareClonedMetricsBeanAndSetInRequest(request, serviceId, timerName, originalMetricsBean);
        return originalMetricsBean;
    }

    /**
     * This method would prepare the timerName for child SERVICE applogs<br>
     * format is like this "appId-serviceId-appVersion"
     * 
     * @param service
     * @param request
     * @return the timer name
     */
    protected String prepareTimerName(Service service, DataControllerRequest request) {
        String appId = request.getParameter("current_appID");
        String serviceId = service.getId();
        String appVersion = request.getParameter("curent_apiVersion");
        // Example: appId "app1", service id "getUser" and version "1.0" give "app1-getUser-1.0"; a
        // missing parameter appears as "null" through string concatenation.
        return appId + "-" + serviceId + "-" + appVersion;
    }

    /**
     * This method would prepare the timer info
     * 
     * @param service
     * @param request
     * @param parentServiceName
     * @return the additional timer info
     */
    protected Map<String, String> prepareTimerInfo(Service service, DataControllerRequest request,
                                                   String parentServiceName) {
        // The service's custom object map must hold a ServiceMetadata under "serviceMetadataKey";
        // the getters below dereference it without a null check.
        ServiceMetadata serviceMetadata = (ServiceMetadata) service.getCustomObjMap()
            .get("serviceMetadataKey");

        Map<String, String> additionalTimerInfo = new HashMap<>();

        // The service name and version tags come from the same request parameters as the timer
        // name, and the operation tag is the service id.
        additionalTimerInfo.put(MonitoringProperties.SERVICE_NAME.getName(),
            request.getParameter("current_appID"));

        additionalTimerInfo.put(MonitoringProperties.OPERATION_NAME.getName(), service.getId());

        additionalTimerInfo.put(MonitoringProperties.SERVICE_VERSION.getName(),
            request.getParameter("curent_apiVersion"));

        additionalTimerInfo.put(MonitoringProperties.SERVICE_TYPE.getName(),
            service.getServiceType());

        additionalTimerInfo.put(MonitoringProperties.VERB.getName(),
            serviceMetadata.getSupportedMethods());

        additionalTimerInfo.put(MonitoringProperties.PARENT_SERVICE_NAME.getName(),
            parentServiceName);

        // Example: an object id of "Accounts" gives "ObjectService"; a null, empty or
        // whitespace-only object id gives "Integration".
        if (StringUtils.isNotBlank(serviceMetadata.getObjectId())) {
            additionalTimerInfo.put(MonitoringProperties.SERVICE_CATEGORY.getName(),
                "ObjectService");
        } else {
            additionalTimerInfo.put(MonitoringProperties.SERVICE_CATEGORY.getName(),
                "Integration");
        }
        return additionalTimerInfo;
    }
}
