/*
 * Holds the name-and-value BiConsumer given to the constructor and returns that same instance from
 * getSessionListener; it keeps no other state.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.controller.DataControllerRequestListener;

import java.util.function.BiConsumer;

public class DataControllerRequestListenerImpl implements DataControllerRequestListener {

    private BiConsumer<String, Object> sessionListener;

    public DataControllerRequestListenerImpl(BiConsumer<String, Object> sessionListener) {
        this.sessionListener = sessionListener;
    }

    @Override
    public BiConsumer<String, Object> getSessionListener() {
        return this.sessionListener;
    }
}
