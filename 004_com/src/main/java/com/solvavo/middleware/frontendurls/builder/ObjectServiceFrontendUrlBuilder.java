/*
 * Picks the URI context type for an object-service call based on the verb. The five standard CRUD
 * verbs map to ObjectsUriContext and any other verb maps to OperationsUriContext. Both receive the
 * same three-element array: service id, object id and verb.
 */
package com.solvavo.middleware.frontendurls.builder;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.request.builder.ObjectsUriContext;
import com.solvavo.middleware.request.builder.OperationsUriContext;
import com.solvavo.middleware.request.builder.UriContext;

public class ObjectServiceFrontendUrlBuilder implements FrontendUrlBuilder {
    private static final Logger LOGGER = Logger.getLogger(ObjectServiceFrontendUrlBuilder.class);

    private final String serviceId;
    private final String objectId;
    private final String verb;

    public ObjectServiceFrontendUrlBuilder(String serviceId, String objectId, String verb) {
        this.serviceId = serviceId;
        this.objectId = objectId;
        this.verb = verb;
    }

    @Override
    public UriContext buildUriContext() {
        // Any verb that fails the CRUD test, including custom operation names, takes the
        // operations path below.
        if (isStandardCrudOperation()) {
            LOGGER.D().debugLog(Logger.T, "Generating ObjectsUriContext for service {}, object {} and verb {}.", serviceId, objectId, verb);
            return new ObjectsUriContext(new String[] {serviceId, objectId, verb});
        }

        LOGGER.D().debugLog(Logger.T, "Generating OperationsUriContext for service {}, object {} and verb {}.", serviceId, objectId, verb);
        return new OperationsUriContext(new String[] {serviceId, objectId, verb});
    }

    private boolean isStandardCrudOperation() {
        // The verb is compared case-sensitively with the enum constant names, so "GET" or "Create"
        // do not match and go to OperationsUriContext. A null verb also matches nothing, because
        // equals with a null argument returns false.
        return OperationEnum.create.name().equals(verb) ||
                OperationEnum.get.name().equals(verb) ||
                OperationEnum.update.name().equals(verb) ||
                OperationEnum.partialupdate.name().equals(verb) ||
                OperationEnum.delete.name().equals(verb);
    }

}
