/*
 * Base class for connectors that run child services on behalf of an orchestration service.
 * invokeService puts a child metrics bean in the request and starts a service timer. It then calls
 * registerObserverAndInvokeService, which attaches a ConnectorObserver to the service delegate,
 * runs the child, passes the collected events to a consumer held in the request, and detaches the
 * observer. A finally block records timings and puts the original metrics bean back. runTasks runs
 * Callable tasks in parallel through ServiceThreadPooler, and AbstractServiceTask carries the
 * submitting thread's log4j ThreadContext over to the worker thread.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventObserver;
import com.wellato.adapter.event.DataAdapterEventType;
import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.utility.OrchestrationServiceHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.monitoring.MonitoringProperties;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.RequestUtils;
import com.solvavo.middleware.utilities.ServiceUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * Subclasses supply the connector name, which is used as the source of every ConnectorException
 * raised here.
 */
public abstract class AbstractCompositeConnector extends AbstractConnector {

    private static final Logger LOGGER = LogManager.getLogger(AbstractCompositeConnector.class);

    /**
     * This method is used to get the connector name
     *
     * @return the connector name
     */
    protected abstract String getConnectorName();

    /**
     * Passes the collected events of the invoked service to the events preparation behaviour stored in the request.
     *
     * @param request
     * @param srvc
     * @param res
     * @param observers
     * @param events
     * @param loopCount
     * @param parentServiceID
     */
    public void updateEventsForAllObservers(DataControllerRequest request, Service srvc, Result res,
            List<DataAdapterEventObserver> observers, List<DataAdapterEvent> events, int loopCount,
            String parentServiceID) {
        LOGGER.debug("Updating events for all the observers");
        // Events are passed on only when the request carries a consumer under "EventPreparation";
        // without one, this method only logs and the events are dropped. The cast is unchecked, so
        // an attribute of another type fails only when accept is called.
        Consumer<ServiceEventsMetadata> eventsPrepBehaviour = (Consumer<ServiceEventsMetadata>) RequestUtils
                .getAttribute(request, "EventPreparation");
        if (eventsPrepBehaviour != null) {
            // The ID is built by the same prepareServiceID call used at registration, so the
            // consumer sees the same ID as the observer, including any loop suffix.
            ServiceEventsMetadata serviceEvents = new ServiceEventsMetadata(observers, events,
                    prepareServiceID(srvc, loopCount), res.getOpstatusParamValue(), parentServiceID);
            eventsPrepBehaviour.accept(serviceEvents);
        }
    }

    /**
     * @param request
     * @param ex
     * @return Result
     */
    public Result updateResultOnException(DataControllerRequest request, ProcessorException ex) {
        // exception handling for orchestration
        return OrchestrationServiceHandler.prepareResultOnExceptionForOrchestrationService(request, ex);
    }

    /**
     * Events produced by this connector are typed as orchestration input and output, not as plain
     * service events.
     */
    @Override
    protected DataAdapterEventType getInputEventType() {
        return DataAdapterEventType.OrchestrationServiceInput;
    }

    @Override
    protected DataAdapterEventType getOutputEventType() {
        return DataAdapterEventType.OrchestrationServiceOutput;
    }

    /**
     * Executes underlying service.
     * 
     * @param connectorName   connector name
     * @param service         service instance
     * @param request         service request
     * @param response        service response
     * @param loopCount       loop count, negative when not looping
     * @param parentServiceID parent service ID
     * @return service response result
     * @throws ProcessorException
     */
    protected Result invokeService(String connectorName, Service service, DataControllerRequest request,
            DataControllerResponse response, int loopCount, String parentServiceID) throws ProcessorException {
        // Stays null only if the invocation throws, and in that case nothing is returned.
        Result res = null;
        // The copy goes only to the backend-request timer; the child service itself receives the
        // original request.
        DataControllerRequest clonedRequest = request.clone();

        // For app "bank", service "getAccounts" and "curent_apiVersion" "1.0", the name is
        // "bank-getAccounts-1.0".
        String timerName = prepareTimerName(service, request);
        // Keeps the parent's bean while a child bean is placed in the request for the duration of
        // the call; the finally block puts the parent's bean back.
        MetricsBean originalMetricsBean = getOriginalMetricsBeanAndPrepareClone(request,
                request.getParameter("current_appID"), service.getId(),
                request.getParameter("curent_apiVersion"), timerName);

        // The parent name is read from the parent's bean, so the child's timer info points at the
        // orchestration service that called it.
        Map<String, String> additionalTimerInfo = prepareTimerInfo(service, request,
                MonitoringUtils.getFullyQualifiedParentServiceName(originalMetricsBean));

        // The timer starts outside the try blocks, so the finally block below can always close it.
        FabricTimer childServiceTimer = FabricTimer.startNew(FabricTimerCategory.SERVICE, timerName, null,
                additionalTimerInfo);

        // Try-with-resources closes the backend timer as soon as the invocation ends, before the
        // outer finally block runs.
        try (MWMetricsTimer orchServiceBackendRequestTimer = MonitoringUtils.createMetricsTimer(clonedRequest,
                FabricTimerCategory.BACKEND_REQUEST, "serviceTimeInMillis")) {
            try {
                res = registerObserverAndInvokeService(request, response, service, loopCount, parentServiceID);
            } catch (ProcessorException pe) {
                // Only a ProcessorException marks the timer as failed; a runtime exception still
                // closes the timer but leaves it unmarked.
                childServiceTimer.markAsError();
                throw pe;
            }
        } finally {
            // This runs before the restore below, so it reads the bean installed for the child,
            // not the parent's.
            MonitoringUtils.closeTimerAndUpdateInternalDurationManually(childServiceTimer,
                    MonitoringUtils.getMetricsBeanFromRequest(request));
            // The category comes from prepareTimerInfo and is always either "ObjectService" or
            // "Integration".
            MetricsUtils.pushMetricsForChildServices(request, ServiceUtils.getServiceMetadata(service),
                    childServiceTimer.getElapsedTimeInMilliseconds(),
                    additionalTimerInfo.get(MonitoringProperties.SERVICE_CATEGORY.getName())); // record execution time
            // Runs even on failure; otherwise later siblings or the parent would keep recording
            // against the child's bean.
            request.setAttribute("metricsBean", originalMetricsBean); // restore metric bean
        }
        return res;
    }

    protected MetricsBean getOriginalMetricsBeanAndPrepareClone(DataControllerRequest request, String appId,
            String serviceId, String version, String timerName) {
        // Callers must put the returned bean back into the request under "metricsBean" when the
        // child finishes, as invokeService does.
        MetricsBean originalMetricsBean = MonitoringUtils.getMetricsBeanFromRequestIfNotNullElseDefault(request);
        MonitoringUtils.prepareChildMetricsBeanAndSetInRequest(request, appId, serviceId, version, timerName,
                originalMetricsBean);

        return originalMetricsBean;
    }

    protected String prepareTimerName(Service service, DataControllerRequest request) {
        String appId = request.getParameter("current_appID");
        String serviceId = service.getId();
        String appVersion = request.getParameter("curent_apiVersion");

        // No value is checked, so string concatenation renders any null part as "null".
        return appId + "-" + serviceId + "-" + appVersion;
    }

    /**
     * The same map feeds the child timer and the metrics push, so its keys must match what
     * MonitoringUtils and MetricsUtils read.
     */
    protected Map<String, String> prepareTimerInfo(Service service, DataControllerRequest request,
            String parentServiceName) {
        ServiceMetadata serviceMetadata = ServiceUtils.getServiceMetadata(service);
        Map<String, String> additionalTimerInfo = new HashMap<>();
        additionalTimerInfo.put(MonitoringProperties.SERVICE_NAME.getName(),
                request.getParameter("current_appID"));
        additionalTimerInfo.put(MonitoringProperties.OPERATION_NAME.getName(), service.getId());
        additionalTimerInfo.put(MonitoringProperties.SERVICE_VERSION.getName(),
                request.getParameter("curent_apiVersion"));
        additionalTimerInfo.put(MonitoringProperties.SERVICE_TYPE.getName(), service.getServiceType());
        additionalTimerInfo.put(MonitoringProperties.VERB.getName(), serviceMetadata.getSupportedMethods());
        additionalTimerInfo.put(MonitoringProperties.PARENT_SERVICE_NAME.getName(), parentServiceName);
        // A non-blank object ID marks an object service; a null or blank one falls back to
        // "Integration".
        if (StringUtils.isNotBlank(serviceMetadata.getObjectId())) {
            additionalTimerInfo.put(MonitoringProperties.SERVICE_CATEGORY.getName(), "ObjectService");
        } else {
            additionalTimerInfo.put(MonitoringProperties.SERVICE_CATEGORY.getName(), "Integration");
        }

        return additionalTimerInfo;
    }

    protected Result registerObserverAndInvokeService(DataControllerRequest request, DataControllerResponse response,
            Service srvc, int loopCount, String parentServiceID) throws ProcessorException {
        // CONNECTOR EVENT HANDLING START
        String observerID = prepareServiceID(srvc, loopCount);
        // A new observer for each call, so events from different loop iterations or parallel tasks
        // are not mixed.
        ConnectorObserver invokingConnectorObserver = new ConnectorObserver(observerID);

        registerObserver(request, invokingConnectorObserver, getServiceDelegate(), srvc);
        // Exposes the observer ID to the child through the request so its events can be matched to
        // this observer.
        request.addRequestParam_("eventObserverID", observerID);

        // CONNECTOR EVENT HANDLING END
        LOGGER.debug("Registered observer. Invoking service.");
        Result res;
        try {
            // If execute throws, event forwarding is skipped, so a failed child passes on no
            // events.
            res = getServiceDelegate().execute(srvc, request, response);
            // CONNECTOR EVENT HANDLING START
            updateEventsForAllObservers(request, srvc, res, getObservers(), invokingConnectorObserver.getEvents(), loopCount,
                    parentServiceID);
        } finally {
            // Unregistration happens even if execute throws, so the observer never stays attached
            // to the child connector.
            unregisterObserver(invokingConnectorObserver, getServiceDelegate(), srvc);
        }

        // CONNECTOR EVENT HANDLING END
        return res;
    }

    protected Service getChildService(ServiceMetadata serviceMetadata, AppVersion childAppVersion,
            String childServiceId) throws ConnectorException {

        // One supplier serves both lookups, so a missing app version and a missing service both
        // report CONNECTOR_SERVICE_NOT_EXIST with the child service ID.
        Supplier<ConnectorException> exceptionSupplier = () -> new ConnectorException(getConnectorName(),
                Opstatus.CONNECTOR_SERVICE_NOT_EXIST, new Object[] { childServiceId });

        // The child app is found through the parent service's app cache, which allows the child to
        // belong to a different app or version.
        ApplicationMetadata appMetadata = (ApplicationMetadata) serviceMetadata.getAppMetadata().getAppCache()
                .getAppMetadata(childAppVersion);
        appMetadata = Optional.ofNullable(appMetadata).orElseThrow(exceptionSupplier);

        ServiceMetadata childServiceMetadata = (ServiceMetadata) Optional
                .ofNullable(appMetadata.getServiceMetadata(childServiceId)).orElseThrow(exceptionSupplier);
        return childServiceMetadata.getService();
    }

    /**
     * With an empty task list no pool is created and only the timing is logged.
     */
    protected void runTasks(String parentServiceId, List<? extends Callable<Result>> servicTasks,
            List<Result> results) throws ConnectorException {
        long startTime = System.currentTimeMillis();
        LOGGER.debug("Starting execution of services. Count = {}", servicTasks.size());
        if (servicTasks.size() > 0) {
            int keepAliveCount = 5;
            // Pool size equals the task count, so every task can start at once; 5 is passed as the
            // keep-alive setting.
            ServiceThreadPooler stp = new ServiceThreadPooler(servicTasks.size(), keepAliveCount);
            try {
                stp.runTasks(servicTasks, results);
            } catch (Exception ex) {
                // Any failure from the pooler is wrapped as CONNECTOR_CHILD_SERVICE_ERROR naming
                // the parent service, and the pool is still shut down by the finally block.
                throw new ConnectorException(getConnectorName(), ex, Opstatus.CONNECTOR_CHILD_SERVICE_ERROR,
                        new Object[] { parentServiceId });
            } finally {
                stp.shutDown();
            }
        }
        LOGGER.debug("Completed execution of services. Time taken = {}ms", System.currentTimeMillis() - startTime);
    }

    protected String prepareServiceID(Service srvc, int loopCount) {
        // ID "getAccounts" with loopCount -1 gives "getAccounts"; with loopCount 0 it gives
        // "getAccounts_LoopCount0", since only negative counts mean no loop.
        return loopCount < 0 ? srvc.getId() : srvc.getId() + "_LoopCount" + String.valueOf(loopCount);
    }

    protected String getAppId(ServiceMetadata serviceMetadata, ConfigParam param) {
        // A non-blank appid in the config param overrides the parent service's app ID.
        return StringUtils.isNotBlank(param.getAppid()) ? param.getAppid() : serviceMetadata.getAppId();
    }

    protected String getAppVersion(ServiceMetadata serviceMetadata, ConfigParam param, String appId) {
        // Without an explicit apiVersion, the runtime version registered for appId in the parent's
        // app cache is used.
        return StringUtils.isNotBlank(param.getApiVersion()) ? param.getApiVersion()
                : MiddlewareUtils.getRuntimeVersion(serviceMetadata.getAppMetadata().getAppCache(), appId);
    }

    /**
     * Subclasses implement call(), usually through invokeServiceTask, and results are collected by
     * runTasks through the pooler.
     */
    protected abstract class AbstractServiceTask implements Callable<Result> {
        private final Service srvc;
        private final DataControllerRequest request;
        private final DataControllerResponse response;
        private final Collection<String> threadContextStack;
        private final Map<String, String> threadContextMap;
        private final String parentServiceID;

        public AbstractServiceTask(Service service, DataControllerRequest request,
                DataControllerResponse response, String p_parentServiceID ) {
            this.srvc = service;
            this.request = request;
            this.response = response;
            // Captured in the constructor, which runs on the submitting thread, so the worker
            // thread can later reuse the parent's logging context.
            this.threadContextStack = ThreadContext.cloneStack();
            this.threadContextMap = ThreadContext.getContext();
            this.parentServiceID = p_parentServiceID;
        }

        /**
         * Restores the thread context captured at creation and invokes the service, turning a processor failure
         * into an orchestration result.
         */
        protected Result invokeServiceTask(String connectorName, int loopCount) {
            // Adds the captured entries to the worker thread's map and replaces its stack, so log
            // lines from the child carry the parent's context.
            ThreadContext.putAll(threadContextMap);
            ThreadContext.setStack(threadContextStack);
            Result result = null;
            try {
                // A ProcessorException becomes an orchestration result, so one failing child does
                // not fail the whole batch; other exceptions propagate and are wrapped in
                // runTasks.
                result = invokeService(connectorName, srvc, request, response, loopCount, parentServiceID);
            } catch (ProcessorException ex) {
                result = updateResultOnException(request, ex);
            }
            return result;
        }

        /**
         * Gives subclasses access to the target service, for example to build loop-specific IDs.
         */
        protected Service getService() {
            return srvc;
        }

    }

}
