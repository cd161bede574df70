/*
 * Chooses a node creator from the runtime class of a service data item: any of the three
 * ServiceInput classes gives a new ServiceDataInputNodeCreator, any of the three ServiceOutput
 * classes a new ServiceDataOutputNodeCreator. Anything else returns null, and so does a null
 * argument, since instanceof is false for null. A fresh creator is built on every call.
 */
package com.solvavo.middleware.mapper;

import com.wellato.adapter.service.runtime.ServiceData;
import com.wellato.adapter.service.runtime.ServiceInputList;
import com.wellato.adapter.service.runtime.ServiceInputObject;
import com.wellato.adapter.service.runtime.ServiceInputParam;
import com.wellato.adapter.service.runtime.ServiceOutputList;
import com.wellato.adapter.service.runtime.ServiceOutputObject;
import com.wellato.adapter.service.runtime.ServiceOutputParam;

/**
 * ServiceDataNodeCreatorFactory, creates the node creator based on service type
 *
 */
public final class ServiceDataNodeCreatorFactory {
    public static AbstractServiceDataNodeCreator getNodeCreator(ServiceData serviceData) {
        if (serviceData instanceof ServiceInputParam || serviceData instanceof ServiceInputObject
            || serviceData instanceof ServiceInputList) {

            return new ServiceDataInputNodeCreator();
        } else if (serviceData instanceof ServiceOutputParam || serviceData instanceof ServiceOutputObject
            || serviceData instanceof ServiceOutputList) {

            return new ServiceDataOutputNodeCreator();
        } else {
            return null;
        }
    }

    private ServiceDataNodeCreatorFactory() {}
}
