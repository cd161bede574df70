package com.solvavo.middleware.mapper;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.impl.AbstractDataControllerRequestImpl;
import com.solvavo.middleware.controller.impl.DataControllerRequestHttpImpl;
import com.solvavo.middleware.controller.impl.DataControllerRequestJSONImpl;
import com.solvavo.middleware.controller.impl.DataControllerRequestRowImpl;
import com.wellato.mapper.model.Node;

/**
 * Gives the mapper node ("request_in") over a request, matching the kind of request: a row of an
 * object request, a JSON body, an HTTP form request, or plain request params.
 */
public final class DCRNodeFactory {

    /**
     * @return the node over the request, or null when the request is null or of an unknown kind
     */
    public static Node getNode(DataControllerRequest dcr) {
        if (dcr instanceof DataControllerRequestRowImpl) {
            return new DCRRowNode((DataControllerRequestRowImpl) dcr);
        } else if (dcr instanceof DataControllerRequestJSONImpl) {
            return new DCRJsonNode((DataControllerRequestJSONImpl) dcr);
        } else if (dcr instanceof DataControllerRequestHttpImpl) {
            return new DCRHttpNode((DataControllerRequestHttpImpl) dcr);
        } else if (dcr instanceof AbstractDataControllerRequestImpl) {
            return new DCRNode((AbstractDataControllerRequestImpl) dcr);
        }
        return null;
    }

    private DCRNodeFactory() {
    }
}
