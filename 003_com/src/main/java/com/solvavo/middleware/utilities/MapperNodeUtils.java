/*
 * Builds the named input nodes a mapper works on (request, identity, query parameters, headers,
 * incoming result, session) into a caller-supplied map. It also turns the mapper's "response_out"
 * value back into a Result. Callers fill the map with the add methods before mapping and call
 * getResult afterwards.
 */
package com.solvavo.middleware.utilities;

import com.wellato.mapper.model.AbstractNodeCreator;
import com.wellato.mapper.model.NodeElement;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.mapper.DCRNodeFactory;
import com.solvavo.middleware.mapper.IdentityNode;
import com.solvavo.middleware.mapper.MapNode;
import com.solvavo.middleware.mapper.ResultNode;
import com.solvavo.middleware.mapper.ResultNodeCreator;
import com.solvavo.middleware.mapper.ServiceOutputNode;
import com.solvavo.middleware.mapper.SessionNode;
import com.solvavo.middleware.request.builder.ResultRow;
import com.solvavo.middleware.request.builder.Row;
import com.solvavo.middleware.session.Session;

import java.util.Map;

public final class MapperNodeUtils {

    static void addDcr(DataControllerRequest dcr, Map<String, NodeElement> map) {
        map.put("request_in", DCRNodeFactory.getNode(dcr));
    }

    static void addIdentityNode(DataControllerRequest dcr, Map<String, NodeElement> map) {
        map.put("identity", new IdentityNode(IdentityUtils.getGatewayFromDCR(dcr)));
    }

    @SuppressWarnings("unchecked")
    static void addQueryParams(DataControllerRequest dcr, Map<String, NodeElement> map) {
        // The attribute is assumed to be a String-keyed map; if it is absent, no "queryparams" key
        // is added.
        addMap(map, "queryparams", (Map<String, Object>)dcr.getAttribute("queryparams"));
    }

    static void addRequestHeaders(DataControllerRequest dcr, Map<String, NodeElement> map) {
        addMap(map, "request_headers", dcr.getHeaderMap());
    }

    static void addResultNode(Result result, Map<String, NodeElement> map) {
        map.put("response_in", new ResultNode(result));
    }

    static void addSessionAttributes(DataControllerRequest dcr, Map<String, NodeElement> map) {
        Session session = dcr.getSession();
        // Requests without a session leave no "session" entry, so mappings that read it find
        // nothing.
        if(session != null){
            map.put("session", new SessionNode(session));
        }
    }

    static AbstractNodeCreator getResultNodeCreator(DataControllerRequest dcr) {
        // A creator stored on the request under "RowNodeCreator" takes precedence; otherwise each
        // call returns a new default ResultNodeCreator.
        return (dcr.getAttribute("RowNodeCreator") != null) ?
                (AbstractNodeCreator)dcr.getAttribute("RowNodeCreator") :
                new ResultNodeCreator();
    }

    static Result getResult(ServiceOutputNode serviceOutputNode) {
        Object responseOutput = serviceOutputNode.getValue("response_out");
        // A ResultNode hands back its wrapped Result. Any other value is cast to Row and wrapped
        // in a new ResultRow, and a null value gives a ResultRow whose row is null.
        if (responseOutput instanceof ResultNode) {
            return ((ResultNode) responseOutput).getResult();
        } else {
            ResultRow finalResult = new ResultRow();
            finalResult.setRow((Row) responseOutput);
            return finalResult;
        }
    }

    // private methods

    private static void addMap(Map<String, NodeElement> map, String key, Map<String, Object> value) {
        // Null maps are skipped so that the key is absent rather than mapped to an empty node.
        if (value != null) {
            map.put(key, new MapNode(value));
        }
    }

    private MapperNodeUtils() {}

}
