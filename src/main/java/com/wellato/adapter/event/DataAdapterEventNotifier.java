package com.wellato.adapter.event;

/**
 * Something (an adapter, a connector) that sends {@link DataAdapterEvent}s to registered observers:
 * {@link #notify(DataAdapterEvent)} hands the event to every registered observer.
 */
public interface DataAdapterEventNotifier {

    void register(DataAdapterEventObserver observer);

    void unregister(DataAdapterEventObserver observer);

    void notify(DataAdapterEvent event);
}
