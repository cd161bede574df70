package com.wellato.adapter.event;

/**
 * Receives the events of the notifiers it is registered with.
 */
public interface DataAdapterEventObserver {

    void onEvent(DataAdapterEvent event);
}
