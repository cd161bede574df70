/*
 * Turns a middleware Row result into the JSON string returned for an operation on an online
 * object. prepareJsonResponse first gathers the request's operationId and objectID, the
 * application and object metadata, and the row's JSON object into a property container. It then
 * picks a formatter from a request header and dispatches on the operation id to that formatter's
 * matching prepare method. Finally it lets the formatter add adapter attributes to the result
 * before serialising it. The container is built per call and only passed between the static
 * helpers, so the class keeps no state of its own.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.request.builder.Row;

/**
 * to provide necessary formatting of response of Adapter response that will be
 * sent to MW for operations on Online objects.
 */

public class OnlineResponseFormatter {

    /**
     * Order matters: populateAdapterResponse runs on the object that processResponse returns. That
     * object can be the untouched middleware response when it carries errmsg or the operation is
     * not recognised, so adapter attributes are added to those too.
     */
    public static String prepareJsonResponse(Row result, DataControllerRequest dcRequest) {
        JsonObject outputResponse = null;
        ResponseFormatterPropertiesContainter propertyContainer = preparePropertyContainer(result, dcRequest);

        // Boolean.valueOf yields true only for the text "true", ignoring case; a missing header
        // gives false. So the header value "true" selects SimpleResponseFormatter, while any other
        // value, or none, selects PrimaryKeyResponseFormatter.
        boolean isTransformationRequired = Boolean
                .valueOf(dcRequest.getHeader("X-Fabric-Ignore-Mapper-Response-Filtering"));
        AbstractOnlineResponseFormatter formatter = isTransformationRequired ? new SimpleResponseFormatter()
                : new PrimaryKeyResponseFormatter(propertyContainer.getAppMetaData(), propertyContainer.getDcRequest());

        outputResponse = processResponse(formatter, propertyContainer);
        formatter.populateAdapterResponse(outputResponse, dcRequest);

        return outputResponse.toString();
    }

    /**
     * Generates a container used to pass between all the methods calls
     * throughout the class
     *
     * @param result
     * @param dcRequest
     */
    private static ResponseFormatterPropertiesContainter preparePropertyContainer(Row result,
            DataControllerRequest dcRequest) {
        // getAsJsonObject throws if the row's element is not a JSON object, such as an array or a
        // primitive.
        JsonObject middlewareResponse = result.getJsonElement().getAsJsonObject();
        // Both operationId and objectID must be present as request parameters, because calling
        // toString on a missing one throws a NullPointerException before any formatting starts.
        String operationId = dcRequest.getParameter("operationId").toString();
        String objectId = dcRequest.getParameter("objectID").toString();
        ApplicationMetadata appMetaData = ObjectServiceUtil.getApplicationMetadataFromDataControllerRequest(dcRequest);
        ObjectMetadata objectMetaData = appMetaData.getObjectMetadata(objectId);
        return new ResponseFormatterPropertiesContainter().withDefaultProperties(dcRequest, appMetaData,
                objectMetaData, middlewareResponse, operationId);
    }

    /**
     * Observes Request Operation Id to select and execute the appropriate
     * operation handler.
     *
     * @param formatter
     * @param propertyContainer
     */
    private static JsonObject processResponse(AbstractOnlineResponseFormatter formatter,
            ResponseFormatterPropertiesContainter propertyContainer) {

        JsonObject outputResponse;
        JsonObject middlewareResponse = propertyContainer.getMiddlewareResponse();
        String operationId = propertyContainer.getOperationId();
        DataControllerRequest dcRequest = propertyContainer.getDcRequest();
        // The object metadata is resolved again from the request's objectID, not read back from
        // the container, so both lookups must name the same object.
        String objectId = dcRequest.getParameter("objectID").toString();
        ApplicationMetadata appMetaData = propertyContainer.getAppMetaData();
        ObjectMetadata objectMetaData = appMetaData.getObjectMetadata(objectId);

        // The error check comes before the operation check, so any response with errmsg is
        // returned unchanged. For example, an "update" that came back as {"errmsg": ...} never
        // reaches prepareUpdateResponse.
        if (middlewareResponse.has("errmsg")) {
            outputResponse = middlewareResponse;
        } else if (OperationEnum.create.name().equals(operationId)) {
            outputResponse = formatter.prepareCreateResponse(middlewareResponse, objectMetaData);
        } else if (OperationEnum.get.name().equals(operationId)) {
            outputResponse = formatter.prepareGetResponse(middlewareResponse, objectMetaData);
        } else if (OperationEnum.update.name().equals(operationId)) {
            outputResponse = formatter.prepareUpdateResponse(middlewareResponse, objectMetaData);
        } else if (OperationEnum.partialupdate.name().equals(operationId)) {
            outputResponse = formatter.preparePartialUpdateResponse(middlewareResponse, objectMetaData);
        } else if (OperationEnum.delete.name().equals(operationId)) {
            outputResponse = formatter.prepareDeleteResponse(middlewareResponse, objectMetaData, dcRequest);
        } else {
            // Any operation id not matched above returns the middleware response as is.
            outputResponse = middlewareResponse;
        }

        return outputResponse;
    }

}
