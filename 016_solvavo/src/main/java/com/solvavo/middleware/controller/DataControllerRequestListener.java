package com.solvavo.middleware.controller;

import java.util.function.BiConsumer;

/**
 * This Java Interface provides the Object for Data Controller Request Listener Interface
 */
public interface DataControllerRequestListener {

    /**
     * Returns the callback that receives session attribute name and value pairs.
     */
    BiConsumer<String,Object> getSessionAttributeListener();

}
