/*
 * Builds the JSON responses returned for create, update, partial update and delete calls on an
 * object service, on top of the inherited extractMiddlewareResponse. Every path goes through
 * prepareResponse, which extracts a record and then passes it, together with the raw middleware
 * response, to ObjectServiceUtil.addMiddlewareAttributes. The update and delete paths then add
 * record counters, and the delete path also echoes the primary keys from the request.
 * populateAdapterResponse works separately: it copies adapter attributes into a response that has
 * already been built.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonObject;
import com.wellato.adapter.commons.objects.ResponseInfo;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.temenos.tracer.TemnSpan;

import java.util.List;
import java.util.Optional;

public class SimpleResponseFormatter extends AbstractOnlineResponseFormatter {
    private static final Logger LOGGER = Logger.getLogger(SimpleResponseFormatter.class);

    @Override
    public void populateAdapterResponse(JsonObject finalResponse, DataControllerRequest dcr) {
        Optional<TemnSpan> span = Tracer.createSpan(getClass(), "populateAdapterResponse");
        // When nothing is stored under RESPONSE_INFO, the response is left untouched; a stored
        // value of any other type would fail this cast.
        ResponseInfo responseInfo = (ResponseInfo) dcr.getAttribute("RESPONSE_INFO");

        if (responseInfo != null) {
            LOGGER.D().debugLog(Logger.T, "Populating adapter additional attributes into middleware response.");
            // Each additional attribute becomes a property of finalResponse, and
            // JsonObject.addProperty replaces any property that already has the same name.
            responseInfo.getAdditionalAttributes().forEach(finalResponse::addProperty);
        }
        Tracer.stopSpan(span);
    }

    @Override
    JsonObject prepareCreateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
        return prepareResponse(middlewareResponse, objectMetaData);
    }

    @Override
    JsonObject prepareUpdateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
        // Update and partial update produce the same output shape, because both are built by
        // processUpdateResponse.
        return processUpdateResponse(middlewareResponse, objectMetaData);
    }

    @Override
    JsonObject preparePartialUpdateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
        return processUpdateResponse(middlewareResponse, objectMetaData);
    }

    @Override
    JsonObject prepareDeleteResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData, DataControllerRequest dcRequest) {
        return processDeleteResponse(dcRequest, middlewareResponse, objectMetaData);
    }

    private JsonObject processDeleteResponse(DataControllerRequest dcRequest, JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
        Optional<TemnSpan> span = Tracer.createSpan(getClass(), "populateDeleteResponse");
        JsonObject outputResponse = new JsonObject();
        List<String> primaryKeys = objectMetaData.getPrimaryKeys();
        outputResponse = prepareResponse(middlewareResponse, objectMetaData);
        // totalRecords is set to 1 whatever the deletedRecords count turns out to be.
        outputResponse.addProperty("totalRecords", 1);

        if (middlewareResponse.has("deletedRecords")) {
            // The count is copied only when present and is converted with getAsInt, so a number
            // 3.0 or a string "3" both become 3.
            outputResponse.addProperty("deletedRecords", middlewareResponse.get("deletedRecords").getAsInt());
        }

        // Primary keys are written last, so the request parameter overrides any same-named field
        // taken from the middleware record, and a key missing from the request becomes JSON null.
        // Example: keys [id] with request id=42 give "id":"42".
        for (String primaryKey : primaryKeys) {
            String value = dcRequest.getParameter(primaryKey);
            outputResponse.addProperty(primaryKey, value);
        }
        Tracer.stopSpan(span);
        return outputResponse;
    }

    private JsonObject processUpdateResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
        Optional<TemnSpan> span = Tracer.createSpan(getClass(), "populateUpdateResponse");
        JsonObject outputResponse = new JsonObject();
        outputResponse = prepareResponse(middlewareResponse, objectMetaData);
        // As with delete, totalRecords is fixed at 1, and updatedRecords is copied only when the
        // middleware response carries it.
        outputResponse.addProperty("totalRecords", 1);

        if (middlewareResponse.has("updatedRecords")) {
            outputResponse.addProperty("updatedRecords", middlewareResponse.get("updatedRecords").getAsInt());
        }
        Tracer.stopSpan(span);
        return outputResponse;
    }

    private JsonObject prepareResponse(JsonObject middlewareResponse, ObjectMetadata objectMetaData) {
        Optional<TemnSpan> span = Tracer.createSpan(getClass(), "prepareResponse");
        // The record returned here, not middlewareResponse itself, is what every prepare method
        // hands back after adding its own fields.
        JsonObject jsonRecord = extractMiddlewareResponse(middlewareResponse, objectMetaData);
        ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, jsonRecord);
        Tracer.stopSpan(span);
        return jsonRecord;
    }
}
