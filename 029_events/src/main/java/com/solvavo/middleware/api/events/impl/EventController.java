/*
 * Wires one event queue, a notifier that writes to it and a manager that reads from it into a
 * single executor, exposed as a process-wide instance. Binding calls turn a service or workflow
 * description into a subscriber and register it on each topic of a semicolon-separated list.
 * Status changes reported by the notifier are forwarded to a chain of monitoring observers.
 */
package com.solvavo.middleware.api.events.impl;

import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventManager;
import com.solvavo.middleware.api.events.EventNotifier;
import com.solvavo.middleware.api.events.EventStatus;
import com.solvavo.middleware.api.events.EventSubscriber;
import com.solvavo.middleware.api.events.WorkflowServiceEvent;

import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;

public final class EventController extends EventExecutor<EventData> {
	private final EventQueue<EventData> eventQueue;
	private final EventNotifierImpl eventNotifier;
	private final EventManagerImpl eventManager;
	/**
	 * Starts as a no-op and grows by chaining in addEventMonitoringObserver.
	 */
	private BiConsumer<EventStatus, EventData> eventMonitoringObserver;

	/**
	 * Built during class initialization, so the configured consumer thread count is read once,
	 * when the class is first used.
	 */
	private static final EventController INSTANCE = new EventController(EventProperties.CONSUMERS_THREAD_COUNT.getFromConfig());

	public static EventController getInstance() {
		return INSTANCE;
	}

	public void subscribe(Set<Class<?>> annotatedEventSubscribers) {
		eventManager.subscribe(annotatedEventSubscribers);
	}

	public void unsubscribeOnDestroy() {
		eventManager.unsubscribeOnDestroy();
	}

	public void bindService(String topics, String serviceId, String objectId, String operationId, String version) {
		bindOrUnbindService(topics, serviceId, objectId, operationId, version, eventManager::subscribe);
	}

	public void unbindService(String topics, String serviceId, String objectId, String operationId, String version) {
		bindOrUnbindService(topics, serviceId, objectId, operationId, version, eventManager::unsubscribe);
	}

	public void bindWorkflowService(String topics, String workflowName) {
		WorkflowServiceEvent event = new WorkflowServiceEvent(workflowName);
		// Same splitting as bindOrUnbindService; every topic gets the same event instance.
		for (String topic : topics.split(";"))
			eventManager.subscribe(topic, event);
	}

	public void unbindWorkflowService(String topics, String workflowName) {
		// A fresh event is built, so the manager finds the earlier registration only if the two
		// are equal as map keys.
		WorkflowServiceEvent event = new WorkflowServiceEvent(workflowName);
		for (String topic : topics.split(";"))
			eventManager.unsubscribe(topic, event);
	}

	public EventNotifier getEventNotifier() {
		return eventNotifier;
	}

	public EventManager getEventManager() {
		return eventManager;
	}

	public void addEventMonitoringObserver(BiConsumer<EventStatus, EventData> statusMonitoringObserver) {
		// Wraps the current chain: for observers A then B, a status change runs the initial no-op,
		// then A, then B.
		this.eventMonitoringObserver = eventMonitoringObserver.andThen(statusMonitoringObserver);
	}

	public EventController(final int consumersCount) {
		super(consumersCount, "KONY-SERVER-EVENTS-CONSUMER-THREAD-POOL-");
		eventQueue = new EventQueue<>();
		// The notifier reports through onStatusChange, which reads the observer field at call
		// time, so observers added after construction still receive changes.
		eventNotifier = new EventNotifierImpl(eventQueue, this::onStatusChange);
		eventManager = new EventManagerImpl(eventNotifier);
		eventMonitoringObserver = (e, d) -> {};
	}

	@Override
	protected EventProcessor<EventData> getEventProcessor() {
		return eventManager;
	}

	private void bindOrUnbindService(String topics, String serviceId, String objectId, String operationId, String version, BiConsumer<String, EventSubscriber> consumer) {
		EventSubscriber autoEventSubscriber = getAutoEventSubscriber(serviceId, objectId, operationId, version);
		// split drops trailing empty pieces, so "a;b;" gives two topics, but "a;;b" yields an
		// empty topic that the manager rejects with IllegalArgumentException after "a" is already
		// handled.
		for (String topic : topics.split(";")) {
			consumer.accept(topic, autoEventSubscriber);
		}
	}

	private EventSubscriber getAutoEventSubscriber(String serviceId, String objectId, String operationId, String version) {
		// A blank objectId (null, empty or whitespace) selects the integration-service form and
		// drops objectId; otherwise the object-service form keeps all four values.
		return StringUtils.isBlank(objectId) ? new IntegrationServiceAutoEvent(serviceId, operationId, version) : new ObjectServiceAutoEvent(serviceId, objectId, operationId, version);
	}

	private void onStatusChange(EventStatus eventStatus, EventData eventData) {
		eventMonitoringObserver.accept(eventStatus, eventData);
	}

}
