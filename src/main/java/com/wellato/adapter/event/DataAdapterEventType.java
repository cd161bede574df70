package com.wellato.adapter.event;

/**
 * The points of a service call at which events are sent to observers.
 */
public enum DataAdapterEventType {

    BackendRequest,
    BackendResponse,
    IntegrationServiceInput,
    IntegrationServiceOutput,
    OrchestrationServiceInput,
    OrchestrationServiceOutput,
    PreProcessorOutput,
    PostProcessorOutput,
    RequestMapperInput,
    RequestMapperOutput,
    ResponseMapperInput,
    ResponseMapperOutput;

    /** The id of the event type; it is also the event name and the key of its main detail. */
    public String getId() {
        return name();
    }
}
