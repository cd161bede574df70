/*
 * Base class for connectors that run the child services of an orchestration service, one at a time
 * or as parallel tasks. For each child call, `invokeService` opens a tracing span and a service
 * timer and swaps a child metrics bean into the request. It then calls
 * `registerObserverAndInvokeService`, which registers an event observer, runs the service through
 * the service delegate and passes the captured events to an optional "EventPreparation" consumer
 * on the request. Afterwards, metrics are pushed and the original metrics bean is put back.
 * `runTasks` runs `AbstractServiceTask` callables on a thread pool, and each task restores the
 * caller's log4j thread context before invoking.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventObserver;
import com.wellato.adapter.event.DataAdapterEventType;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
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
import com.temenos.tracer.TemnSpan;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.ThreadContext;

public abstract class AbstractCompositeConnector extends AbstractConnector{
	private static final Logger LOGGER = Logger.getLogger(AbstractCompositeConnector.class);
	/**
	 * Used as the connector name in every `ConnectorException` this class builds.
	 */
	protected abstract String getConnectorName();

	/**
	 * Does nothing unless the request carries an "EventPreparation" attribute, which is cast
	 * unchecked to a consumer of `ServiceEventsMetadata`.
	 */
	public void updateEventsForAllObservers(
			final DataControllerRequest request, final Service srvc, final Result res,
			final List<DataAdapterEventObserver> observers,
			final List<DataAdapterEvent> events, final int loopCount, String parentServiceID) {
		LOGGER.D().debugLog(Logger.T, "Updating events for all the observers"); 
		final Consumer<ServiceEventsMetadata> eventsPrepBehaviour = (Consumer<ServiceEventsMetadata>)RequestUtils.getAttribute(request,"EventPreparation"); 
		if (eventsPrepBehaviour != null) {
			// The service ID gets the same loop suffix the observer was registered with, so an
			// iterated call can be told apart from others; the opstatus comes from the child's
			// result.
			final ServiceEventsMetadata serviceEvents = new ServiceEventsMetadata(observers,events, prepareServiceID(srvc, loopCount),res.getOpstatusParamValue(),parentServiceID);
			eventsPrepBehaviour.accept(serviceEvents);
		}
	}

	/**
	 * Turns a child failure into a `Result` instead of an exception, so the caller can keep the
	 * outcome alongside other results.
	 */
	public Result updateResultOnException(final DataControllerRequest request,
			final ProcessorException ex) {
		return OrchestrationServiceHandler.prepareResultOnExceptionForOrchestrationService(request,ex);
	}

	/**
	 * Events captured for child calls are tagged as orchestration input and output rather than
	 * plain service events.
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
	 * The `clonedRequest` copy only feeds the backend-request metrics timer; the service itself
	 * runs with the original request.
	 */
	protected Result invokeService(final String connectorName, final Service service,final DataControllerRequest request,
			final DataControllerResponse response, final int loopCount, final String parentServiceID) throws ProcessorException {
		
		Optional<TemnSpan> span = Tracer.createSpan(getClass(), "invokeService");
		Result res = null;
		DataControllerRequest clonedRequest = request.clone();

		String timerName = prepareTimerName(service, request);
		MetricsBean originalMetricsBean = getOriginalMetricsBeanAndPrepareClone(request,
				request.getParameter("current_appID"), service.getId(),
				request.getParameter("curent_apiVersion"), timerName);
		
		final Map<String, String> additionalTimerInfo = prepareTimerInfo(service, request,
				MonitoringUtils.getFullyQualifiedParentServiceName(originalMetricsBean));

		FabricTimer childServiceTimer = FabricTimer.startNew(FabricTimerCategory.SERVICE, timerName, null, additionalTimerInfo);

		// Try-with-resources closes the backend timer before the outer finally closes the service
		// timer.
		try (MWMetricsTimer orchServiceBackendRequestTimer = MonitoringUtils
				.createMetricsTimer(clonedRequest, FabricTimerCategory.BACKEND_REQUEST, "serviceTimeInMillis")) {
			try {
				res = registerObserverAndInvokeService(request, response, service, loopCount, parentServiceID);
			} catch(ProcessorException pe) {
				childServiceTimer.markAsError();
				throw pe;
			}
		} finally {
			// This reads the metrics bean from the request before the original bean is restored
			// below, so it sees the child bean that was set up for this call.
			MonitoringUtils.closeTimerAndUpdateInternalDurationManually(childServiceTimer,
					MonitoringUtils.getMetricsBeanFromRequest(request));
			MetricsUtils.pushMetricsForChildServices(request, ServiceUtils.getServiceMetadata(service),
					childServiceTimer.getElapsedTimeInMilliseconds(),
					additionalTimerInfo.get(MonitoringProperties.SERVICE_CATEGORY.getName()));
			// Restoring the parent's bean keeps later children and the parent's own metrics from
			// writing into this child's bean.
			request.setAttribute("metricsBean", originalMetricsBean);
			Tracer.stopSpan(span);
		}

		return res;
	}

	/**
	 * Returns the bean that was in the request, or a default when there was none, so the caller
	 * can restore it after the child call.
	 */
	protected MetricsBean getOriginalMetricsBeanAndPrepareClone(DataControllerRequest request, String appId,
			String serviceId, String version, String timerName) {
		MetricsBean originalMetricsBean = MonitoringUtils
				.getMetricsBeanFromRequestIfNotNullElseDefault(request);
		MonitoringUtils.prepareChildMetricsBeanAndSetInRequest(request, appId, serviceId, version, timerName, originalMetricsBean);
		return originalMetricsBean;
	}

	/**
	 * Example: app ID "A", service "getX", version "1" gives "A-getX-1"; a missing parameter shows
	 * up as the text "null".
	 */
	protected String prepareTimerName(Service service, DataControllerRequest request) {
		String appId = request.getParameter("current_appID");
		String serviceId = service.getId();
		String appVersion = request.getParameter("curent_apiVersion");
		return appId + "-" + serviceId + "-" + appVersion;
	}

	protected Map<String, String> prepareTimerInfo(Service service, DataControllerRequest request, final String parentServiceName) {
		final ServiceMetadata serviceMetadata = ServiceUtils.getServiceMetadata(service);
		final Map<String, String> additionalTimerInfo = new HashMap<>();
		additionalTimerInfo.put(MonitoringProperties.SERVICE_NAME.getName(), request.getParameter("current_appID"));
		additionalTimerInfo.put(MonitoringProperties.OPERATION_NAME.getName(), service.getId());
		additionalTimerInfo.put(MonitoringProperties.SERVICE_VERSION.getName(), request.getParameter("curent_apiVersion"));
		additionalTimerInfo.put(MonitoringProperties.SERVICE_TYPE.getName(), service.getServiceType());
		additionalTimerInfo.put(MonitoringProperties.VERB.getName(), serviceMetadata.getSupportedMethods());
		additionalTimerInfo.put(MonitoringProperties.PARENT_SERVICE_NAME.getName(), parentServiceName);

		// A service with a non-blank object ID counts as "ObjectService", any other as
		// "Integration"; this category is what `invokeService` reports when pushing child metrics.
		if(StringUtils.isNotBlank(serviceMetadata.getObjectId())) {
			additionalTimerInfo.put(MonitoringProperties.SERVICE_CATEGORY.getName(), "ObjectService");
		}
		else {
			additionalTimerInfo.put(MonitoringProperties.SERVICE_CATEGORY.getName(), "Integration");
		}
		return additionalTimerInfo;
	}

	protected Result registerObserverAndInvokeService(final DataControllerRequest request, final DataControllerResponse response,
			final Service srvc, final int loopCount, final String parentServiceID) throws ProcessorException {
		// The observer ID is also put on the request as "eventObserverID".
		final String observerID = prepareServiceID(srvc, loopCount);
		final ConnectorObserver invokingConnectorObserver = new ConnectorObserver(observerID); 
		registerObserver(request, invokingConnectorObserver, getServiceDelegate(), srvc);
		request.addRequestParam_("eventObserverID", observerID);
		LOGGER.D().debugLog(Logger.T, "Registered observer. Invoking service.");
		// Registration happens before execute so the observer captures events emitted during the
		// call. The observer is unregistered in finally, even when execute throws.
		final Result res;
		try {
			res = getServiceDelegate().execute(srvc, request, response);
			updateEventsForAllObservers(request, srvc, res, getObservers(),invokingConnectorObserver.getEvents(), loopCount, parentServiceID);
		} finally {
			unregisterObserver(invokingConnectorObserver, getServiceDelegate(), srvc);
		}
		return res;
	}

	protected Service getChildService(final ServiceMetadata serviceMetadata, 
			final AppVersion childAppVersion, final String childServiceId)
					throws ConnectorException {
		// One supplier serves both lookups, so a missing application version and a missing service
		// raise the same `CONNECTOR_SERVICE_NOT_EXIST` error, naming the child service ID.
		Supplier<ConnectorException> exceptionSupplier = ()-> new ConnectorException(getConnectorName(),Opstatus.CONNECTOR_SERVICE_NOT_EXIST,new Object[]{childServiceId});
		// The child may belong to another application version, so the lookup goes through the
		// parent's app cache rather than the parent's own application metadata.
		ApplicationMetadata appMetadata = (ApplicationMetadata)serviceMetadata.getAppMetadata().getAppCache().getAppMetadata(childAppVersion);
		appMetadata = Optional.ofNullable(appMetadata).orElseThrow(exceptionSupplier);
		ServiceMetadata childServiceMetadata = Optional.ofNullable(appMetadata.getServiceMetadata(childServiceId)).orElseThrow(exceptionSupplier);
		return childServiceMetadata.getService();
	}

	/**
	 * An empty task list creates no pool and only logs timing. Otherwise the pool gets one thread
	 * per task, and the results list is handed to it along with the tasks.
	 */
	protected void runTasks(final String parentServiceId,final List<? extends Callable<Result>> servicTasks,
			final List<Result> results) throws ConnectorException {
		long startTime = System.currentTimeMillis();
		LOGGER.D().debugLog(Logger.T,"Starting execution of services. Count = {}" , servicTasks.size());
		if (servicTasks.size() > 0) {
			int keepAliveCount = 5;
			final ServiceThreadPooler stp = new ServiceThreadPooler(servicTasks.size(), keepAliveCount);
			try {
				stp.runTasks(servicTasks, results);
			} catch (Exception ex) {
				// Any failure from the pool is wrapped as `CONNECTOR_CHILD_SERVICE_ERROR`, naming
				// the parent service.
				throw new ConnectorException(getConnectorName(),ex,Opstatus.CONNECTOR_CHILD_SERVICE_ERROR, new Object[]{parentServiceId});
			} finally {
				// Shut down in finally so pool threads are released whether or not the tasks
				// succeed.
				stp.shutDown();
			}
		}
		LOGGER.D().debugLog(Logger.T,"Completed execution of services. Time taken = {}ms" , (System.currentTimeMillis() - startTime));
	}

	/**
	 * A negative `loopCount` means the call is not part of a loop. Example: "getX" with -1 stays
	 * "getX", with 2 becomes "getX_LoopCount2".
	 */
	protected String prepareServiceID(final Service srvc, final int loopCount) {
		return loopCount < 0 ? srvc.getId() : srvc.getId() + "_LoopCount" + String.valueOf(loopCount);
	}

	/**
	 * A non-blank app ID in the config parameter overrides the parent service's own app ID.
	 */
	protected String getAppId(final ServiceMetadata serviceMetadata, final ConfigParam param) {
		return StringUtils.isNotBlank(param.getAppid()) ? param.getAppid() : serviceMetadata.getAppId();
	}

	protected String getAppVersion(final ServiceMetadata serviceMetadata, final ConfigParam param,
			final String appId) {
		// Without an explicit API version, the runtime version registered in the app cache for
		// that app ID is used.
		return StringUtils.isNotBlank(param.getApiVersion()) ? param.getApiVersion() 
				: MiddlewareUtils.getRuntimeVersion(serviceMetadata.getAppMetadata().getAppCache(), appId);
	}

	/**
	 * A task built on the request thread and run on a pool thread, carrying the request, response
	 * and logging context across.
	 */
	protected abstract class AbstractServiceTask implements Callable<Result>{
		private final Service srvc;
		private final DataControllerRequest request;
		private final DataControllerResponse response; 
		private final Collection<String> threadContextStack;
		private final Map<String,String> threadContextMap;
		private final String parentServiceID;

		public AbstractServiceTask(final Service service,final DataControllerRequest request,
				final DataControllerResponse response, final String parentServiceID) {
			this.srvc = service;
			this.request = request;
			this.response = response;
			// Captured in the constructor, which runs on the submitting thread, because the pool
			// thread has its own empty log4j context.
			threadContextStack = ThreadContext.cloneStack();
			threadContextMap =ThreadContext.getContext();
			this.parentServiceID = parentServiceID;
		}

		protected Result invokeServiceTask(final String connectorName, final int loopCount) {
			// Reinstalls the captured map and stack so log lines from the child call keep the
			// parent request's context.
			ThreadContext.putAll(threadContextMap);
			ThreadContext.setStack(threadContextStack);
			Result result = null;
			try{
				result = invokeService(connectorName, srvc, request, response, loopCount,parentServiceID);
			} catch(final ProcessorException ex){
				result = updateResultOnException(request,ex);
			}
			return result;
		}

		protected Service getService(){
			return srvc;
		}
	}
}
