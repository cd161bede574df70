/*
 * Runs the child services of a composite service, wrapping each call in timers, metrics and
 * event-observer registration. invokeService swaps a child MetricsBean into the request and starts
 * a FabricTimer. It then calls registerObserverAndInvokeService, which registers a
 * ConnectorObserver on the child's connector, executes the child through the ServiceDelegate,
 * hands the collected events to the request's "EventPreparation" consumer and unregisters.
 * Afterwards the timer is closed, child metrics are pushed and the original MetricsBean is put
 * back. runTasks runs several AbstractServiceTask instances in a pool, and each task replays the
 * log4j ThreadContext of the thread that created it. setCallingProcessor must have supplied a
 * ServiceDelegate before any invocation.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventObserver;
import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.CSRIssueLogger;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.connectors.utility.OrchestrationServiceHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.monitoring.MonitoringProperties;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.services.ServiceDelegate;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.RequestUtils;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public abstract class AbstractCompositeConnector extends AbstractAdapterEventNotifier implements Connector{
    private static final Logger LOGGER = LogManager.getLogger(AbstractCompositeConnector.class);
    /**
     * Set only by setCallingProcessor; stays null until a ServiceDelegate processor is passed in.
     */
    private ServiceDelegate serviceDelegate;

    protected abstract String getConnectorName();

    @Override
    public void setCallingProcessor(Processor processor) {
        // A processor that is not a ServiceDelegate is ignored and leaves any earlier delegate in
        // place.
        if (processor instanceof ServiceDelegate){
            serviceDelegate = (ServiceDelegate) processor;
        } 
    }

    /**
     * Passes the observers and the events gathered from a child to the consumer stored under
     * "EventPreparation"; if the request has no such attribute, nothing happens. The consumer
     * receives the loop-suffixed service ID and the result's "opstatus" value.
     */
    public void updateEventsForAllObservers(DataControllerRequest request, Service srvc, Result res, 
            List<DataAdapterEventObserver> observers, List<DataAdapterEvent> events, int loopCount,
            String parentServiceID) {      

        LOGGER.debug("Updating events for all the observers");
        // Unchecked cast; the attribute is normally put there by
        // registerObserverToInvokingService.
        Consumer<ServiceEventsMetadata> eventsPrepBehaviour = (Consumer<ServiceEventsMetadata>) 
                RequestUtils.getAttribute(request, "EventPreparation");

        if (eventsPrepBehaviour != null) {
            ServiceEventsMetadata serviceEvents = new ServiceEventsMetadata(observers, events, 
                    prepareServiceID(srvc, loopCount), res.getParamValueByName("opstatus"),
                    parentServiceID);

            eventsPrepBehaviour.accept(serviceEvents);
        }
    }

    public Result updateResultOnException(DataControllerRequest request, ConnectorException ex) {
        return OrchestrationServiceHandler.prepareResultOnExceptionForOrchestrationService(request, ex);
    }

    protected ServiceDelegate getServiceDelegate() {
        return serviceDelegate;
    }

    /**
     * Wraps one child call. A ProcessorException marks the child timer as an error and is rethrown
     * as a ConnectorException carrying connectorName and the original opstatus and HTTP status.
     * The finally block runs on success and on failure alike.
     */
    protected Result invokeService(String connectorName, Service service, DataControllerRequest request, 
            DataControllerResponse response, int loopCount, String parentServiceID) 
            throws ConnectorException {

        Result res = null;
        // The clone is handed only to the backend-request timer; the child service itself receives
        // the original request.
        DataControllerRequest clonedRequest = request.clone();
        String timerName = prepareTimerName(service, request);
        // The parent's bean is captured before the child bean replaces it in the request, so the
        // finally block can restore it.
        MetricsBean originalMetricsBean = getOriginalMetricsBeanAndPrepareClone(request,
                request.getParameter("current_appID"),
                service.getId(),
                request.getParameter("curent_apiVersion"),
                timerName);
        Map<String, String> additionalTimerInfo = prepareTimerInfo(service, request,
                originalMetricsBean.getServiceName());
        FabricTimer childServiceTimer = FabricTimer.startNew(FabricTimerCategory.SERVICE,
                timerName,
                null,
                additionalTimerInfo);
        // try-with-resources closes the backend timer before the outer finally closes the child
        // timer.
        try (MWMetricsTimer orchServiceBackendRequestTimer = new MWMetricsTimer(clonedRequest, 
                FabricTimerCategory.BACKEND_REQUEST, "serviceTimeInMillis")) {
            try {
                res = registerObserverAndInvokeService(request, response, service, loopCount, 
                        parentServiceID);
            } catch (ProcessorException pe) {
                childServiceTimer.markAsError();
                throw new ConnectorException(connectorName, pe.getOpstatusCode(), pe.getMessage(), 
                        pe.getHttpStatusCode(), pe);
            }
        } finally {
            // Reads the bean currently in the request, which is still the child bean at this
            // point.
            MonitoringUtils.closeTimerAndUpdateInternalDurationManually(childServiceTimer,
                    MonitoringUtils.getMetricsBeanFromRequest(request), timerName);
            MetricsUtils.pushMetricsForChildServices(request,
                    MiddlewareUtils.getServiceMetadata(service),
                    childServiceTimer.getElapsedTimeInMilliseconds(),
                    additionalTimerInfo.get(MonitoringProperties.SERVICE_CATEGORY.getName()));
            // Must stay last: earlier steps in this block read the child bean from the request,
            // and the parent's later metrics need the original bean back.
            request.setAttribute("metricsBean", originalMetricsBean);
        }
        return res;
    }

    protected MetricsBean getOriginalMetricsBeanAndPrepareClone(DataControllerRequest request, String appId,
            String serviceId, String version, String timerName) {
        MetricsBean originalMetricsBean = MonitoringUtils.getMetricsBeanFromRequestIfNotNullElseDefault(request);
        MonitoringUtils.prepareChildMetricsBeanAndSetInRequest(request,
                appId,
                serviceId,
                version,
                timerName,
                originalMetricsBean);
        return originalMetricsBean;
    }

    /**
     * Built from the same request parameters as the child metrics bean. For app "app1", service
     * "getX" and version "1.0" this gives "app1-getX-1.0"; a missing parameter appears as "null".
     */
    protected String prepareTimerName(Service service, DataControllerRequest request) {
        String appId = request.getParameter("current_appID");
        String serviceId = service.getId();
        String appVersion = request.getParameter("curent_apiVersion");
        return appId + "-" + serviceId + "-" + appVersion;
    }

    /**
     * Requires the service's custom object map to hold a ServiceMetadata under
     * "serviceMetadataKey"; without it the getSupportedMethods call throws NullPointerException.
     * The category put here is later read back by invokeService when pushing child metrics.
     */
    protected Map<String, String> prepareTimerInfo(Service service, DataControllerRequest request,
            String parentServiceName) {
        ServiceMetadata serviceMetadata = (ServiceMetadata) service.getCustomObjMap()
                .get("serviceMetadataKey");
        Map<String, String> additionalTimerInfo = new HashMap<>();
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
        // A non-blank object ID marks the child as an object service; every other child counts as
        // an integration service.
        if (StringUtils.isNotBlank(serviceMetadata.getObjectId())) {
            additionalTimerInfo.put(MonitoringProperties.SERVICE_CATEGORY.getName(),
                    "ObjectService");
        } else {
            additionalTimerInfo.put(MonitoringProperties.SERVICE_CATEGORY.getName(),
                    "Integration");
        }
        return additionalTimerInfo;
    }

    /**
     * The registration logic comes from the request attribute "ObserverRegistration", and the
     * consumer it returns is stored as "EventPreparation". Any exception, including a missing
     * attribute, is only logged, so the child still runs, just without event preparation.
     */
    protected void registerObserverToInvokingService(ConnectorObserver invokingConnectorObserver, 
            String serviceType, DataControllerRequest request) {

        try {
            Connector connector = serviceDelegate.getConnector(serviceType);
            if (connector instanceof DataAdapterEventNotifier) {
                // Register and Fetch Events Preparation logic from request
                BiFunction<ConnectorObserver, DataAdapterEventNotifier, Consumer<ServiceEventsMetadata>> registerObserverAndAddEventsPraparation = 
                        (BiFunction<ConnectorObserver, DataAdapterEventNotifier, Consumer<ServiceEventsMetadata>>) 
                        RequestUtils.getAttribute(request, "ObserverRegistration");

                Consumer<ServiceEventsMetadata> eventsPrepBehaviour = registerObserverAndAddEventsPraparation.apply(invokingConnectorObserver,
                    (DataAdapterEventNotifier) connector);
                // Set events preparation logic in request
                RequestUtils.setAttribute(request, "EventPreparation", eventsPrepBehaviour);
            }
        } catch(Exception e){
            LOGGER.error("Observer registration failed.", e);
        } 
    }

    /**
     * Failures are logged and swallowed so that unregistering never masks the outcome of the
     * service call.
     */
    protected void unregisterObserverToInvokingService(ConnectorObserver invokingConnectorObserver, 
            String serviceType) {
        
        try {
            Connector connector = serviceDelegate.getConnector(serviceType);
            if (connector instanceof DataAdapterEventNotifier) {
                ((DataAdapterEventNotifier) connector).unregister(invokingConnectorObserver);
            }
        } catch(Exception e){
            LOGGER.error("Observer de-registration failed.", e);
        } 
    }

    /**
     * The observer ID is the loop-suffixed service ID, so repeated calls to the same service
     * inside a loop get distinct observers.
     */
    protected Result registerObserverAndInvokeService(
        DataControllerRequest request, DataControllerResponse response, Service srvc, int loopCount,
        String parentServiceID) throws ConnectorException, ProcessorException {
        
        String observerID  = prepareServiceID(srvc, loopCount);

        ConnectorObserver invokingConnectorObserver = new ConnectorObserver();
        invokingConnectorObserver.setServiceID(observerID);
        registerObserverToInvokingService(invokingConnectorObserver, srvc.getServiceType(), request);
        // Exposes the observer ID to the executed service through the request parameters.
        request.addRequestParam_("eventObserverID", observerID);
        LOGGER.debug("Registered observer. Invoking service.");

        // The observer is unregistered in finally, so it leaves the child connector's list even
        // when execute throws.
        Result res;
        try {
            res = serviceDelegate.execute(srvc, request, response);
            // Skipped when execute throws, so a failed child produces no event update; the events
            // go to the list returned by this connector's getObservers().
            updateEventsForAllObservers(request, srvc, res, getObservers(), invokingConnectorObserver.getEvents(),
                    loopCount, parentServiceID);
        } finally {
            unregisterObserverToInvokingService(invokingConnectorObserver, srvc.getServiceType());
        }
        return res;
    }

    /**
     * Resolves the child in two steps: first the application for childAppVersion through the
     * parent's app cache, then the service inside it. Either lookup returning null raises the same
     * CONNECTOR_SERVICE_NOT_EXIST error naming childServiceId.
     */
    protected Service getChildService(ServiceMetadata serviceMetadata, AppVersion childAppVersion, 
        String childServiceId) throws ConnectorException {

        Supplier<ConnectorException> exceptionSupplier = () -> new ConnectorException(
                getConnectorName(), Opstatus.CONNECTOR_SERVICE_NOT_EXIST, 
                new Object[] { childServiceId });

        ApplicationMetadata appMetadata = Optional.ofNullable(serviceMetadata.getAppMetadata()
                .getAppCache().getAppMetadata(childAppVersion))
                .orElseThrow(exceptionSupplier);

        ServiceMetadata childServiceMetadata = Optional.ofNullable(
                appMetadata.getServiceMetadata(childServiceId))
                .orElseThrow(exceptionSupplier);

        return childServiceMetadata.getService();
    }

    /**
     * results is filled by ServiceThreadPooler.runTasks. An empty task list skips pool creation
     * and only logs. Any failure in the pool is rethrown as CONNECTOR_CHILD_SERVICE_ERROR with the
     * parent service's ID, and the pool is always shut down.
     */
    protected void runTasks(List<? extends Callable<Result>> servicTasks, Service service, 
            List<Result> results) throws ConnectorException {

        long startTime = System.currentTimeMillis();
        LOGGER.debug("Starting execution of services. Count = {}", servicTasks.size());
        if(servicTasks.size() > 0) {
            // The pool size matches the task count, so every task can start at once.
            ServiceThreadPooler stp = new ServiceThreadPooler(servicTasks.size(), 5);
            try {
                stp.runTasks(servicTasks, results);
            } catch(Exception ex) {
                throw new ConnectorException(getConnectorName(), ex, 
                        Opstatus.CONNECTOR_CHILD_SERVICE_ERROR, new Object[] {service.getId()});
            } finally {
                stp.shutDown();
            }
        }

        LOGGER.debug("Completed execution of services. Time taken = {}ms", 
                System.currentTimeMillis() - startTime);
    }

    /**
     * A negative loopCount means the call is not inside a loop. For example, "getX" with -1 gives
     * "getX", while "getX" with 2 gives "getX_LoopCount2"; 0 still gets the suffix.
     */
    protected String prepareServiceID(Service srvc, int loopCount) {
        return loopCount < 0 ? srvc.getId() : srvc.getId() + "_LoopCount" 
                + String.valueOf(loopCount);
    }

    /**
     * Callable for one child call run on a pool thread. It is an inner class so that it can call
     * the enclosing connector's invokeService and updateResultOnException.
     */
    protected abstract class AbstractServiceTask implements Callable<Result> {

        private final Service srvc;
        private final DataControllerRequest request;
        private final DataControllerResponse response;
        private final Collection<String> threadContextStack;
        private final Map<String, String> threadContextMap;
        private final String parentServiceID; 
        
        public AbstractServiceTask(Service service, DataControllerRequest request, 
                DataControllerResponse response, String parentServiceID) {
            
            srvc = service;
            this.request = request;
            this.response = response;
            // Captured in the constructor, which runs on the submitting thread, so logging context
            // such as request IDs carries over to the worker.
            this.threadContextStack = ThreadContext.cloneStack();
            this.threadContextMap = ThreadContext.getContext();
            this.parentServiceID = parentServiceID;
        }

        /**
         * Never throws a ConnectorException: the error is turned into a Result, and a CSR issue is
         * logged with a new CSR ID, the opstatus, the session ID (or null when there is no
         * session) and the current time. Other exceptions propagate to the pool.
         */
        protected Result invokeServiceTask(String connectorName, int loopCount) {
            // Must run before invokeService so that every log line written on the worker thread
            // carries the caller's context.
            ThreadContext.putAll(threadContextMap);
            ThreadContext.setStack(threadContextStack);
            Result result = null;
            try {
                result = AbstractCompositeConnector.this.invokeService(connectorName, srvc, request, 
                        response, loopCount, parentServiceID);
            } catch (ConnectorException ex) {
                String csrID = CSRIssueLogger.generateCSRID();
                result = updateResultOnException(request, ex);
                // Passing false retrieves an existing session only, so a null session is expected
                // and handled on the next line.
                Session session = request.getSession(false);
                CSRIssueLogger.logCSRIssue(csrID, ex.getOpstatusCode(),session != null? session.getId() : null, Calendar.getInstance().getTime(), ex.getMessage());
            }
            return result;
        }

        protected Service getService() {
            return srvc;
        }
    }
}
