/*
 * Turns a middleware result Row into the JSON string returned to the caller of an online request.
 * prepareJsonResponse gathers the response object, operation id and application metadata into a
 * property container and picks a formatter from a request header. processResponse then dispatches
 * on the operation to that formatter, and the formatter finally applies its adapter adjustments.
 * Error responses, the "microservice" opcode and unrecognised operations are passed through
 * unchanged.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonObject;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.request.builder.Row;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

public final class OnlineResponseFormatter {
    /**
     * This method is responsible to invoke the required online response formatter implementation.
     *
     * @param result
     * @param dcRequest
     * @return string
     */
    public static String prepareJsonResponse(Row result, DataControllerRequest dcRequest) {
        Optional<TemnSpan> span = Tracer.createSpan(OnlineResponseFormatter.class, "prepareJsonResponse");
        JsonObject outputResponse = null;
        ResponseFormatterPropertiesContainter propertyContainer = preparePropertyContainer(result, dcRequest);
        // Boolean.valueOf is true only for "true" in any case; a missing or other header value
        // selects PrimaryKeyResponseFormatter, which places primary keys at the front of the
        // output.
        boolean isTransformationRequired = Boolean.valueOf(dcRequest.getHeader("X-Fabric-Ignore-Mapper-Response-Filtering"));
        AbstractOnlineResponseFormatter formatter = isTransformationRequired ? new SimpleResponseFormatter()
                : new PrimaryKeyResponseFormatter(propertyContainer.getAppMetaData(), propertyContainer.getDcRequest());
        outputResponse = processResponse(formatter, propertyContainer);
        // Runs on whatever processResponse returned, including a passed-through error or
        // microservice response.
        formatter.populateAdapterResponse(outputResponse, dcRequest);
        Tracer.stopSpan(span);
        return outputResponse.toString();
    }

    /**
     * The result row must hold a JSON object, and the request must carry operationId and objectID;
     * the object metadata is resolved once here from the application metadata.
     */
    public static ResponseFormatterPropertiesContainter preparePropertyContainer(Row result,
            DataControllerRequest dcRequest) {
        JsonObject middlewareResponse = result.getJsonElement().getAsJsonObject();
        String operationId = dcRequest.getParameter("operationId").toString();
        String objectId = dcRequest.getParameter("objectID").toString();
        ApplicationMetadata appMetaData = ObjectServiceUtil.getApplicationMetadataFromDataControllerRequest(dcRequest);
        ObjectMetadata objectMetaData = appMetaData.getObjectMetadata(objectId);
        return new ResponseFormatterPropertiesContainter().withDefaultProperties(dcRequest, appMetaData, objectMetaData, middlewareResponse, operationId);
    }

    /**
     * This method will prepare the final output response, depending on the kind of operation performed.
     *
     * @param formatter
     *            used to prepare the final output response according to the kind of operation performed.
     * @param propertyContainer
     *            holds the middleware response, the request and the metadata.
     */
    public static JsonObject processResponse(AbstractOnlineResponseFormatter formatter,
            ResponseFormatterPropertiesContainter propertyContainer) {
        Optional<TemnSpan> span = Tracer.createSpan(OnlineResponseFormatter.class, "processResponse");
        JsonObject middlewareResponse = propertyContainer.getMiddlewareResponse();
        String operationId = propertyContainer.getOperationId();
        DataControllerRequest dcRequest = propertyContainer.getDcRequest();
        String objectId = dcRequest.getParameter("objectID").toString();
        String serviceId = dcRequest.getParameter("serviceID");
        ApplicationMetadata appMetaData = propertyContainer.getAppMetaData();
        // The opcode comes from the configuration of the service named by the serviceID parameter,
        // not from the object.
        String opcode = appMetaData.getService(serviceId).getServiceConfig().getConfigParamValue("opcode");
        ObjectMetadata objectMetaData = appMetaData.getObjectMetadata(objectId);
        JsonObject outputResponse = middlewareResponse;
        // If the response contains error message or the opcode of service is 'microservice', skip the prepare response
        // step
        if (middlewareResponse.has("errmsg") || StringUtils.equals(opcode, "microservice")) {
            Tracer.stopSpan(span);
            return outputResponse;
        }
        // isValidEnum matches constant names exactly, so "GET" does not match get and the response
        // is returned unformatted.
        if (EnumUtils.isValidEnum(OperationEnum.class, operationId)) {
            switch (OperationEnum.valueOf(operationId)) {
            case create:
                outputResponse = formatter.prepareCreateResponse(middlewareResponse, objectMetaData);
                break;
            case get:
                outputResponse = formatter.prepareGetResponse(middlewareResponse, objectMetaData);
                break;
            case update:
                outputResponse = formatter.prepareUpdateResponse(middlewareResponse, objectMetaData);
                break;
            case partialupdate:
                outputResponse = formatter.preparePartialUpdateResponse(middlewareResponse, objectMetaData);
                break;
            case delete:
                // Only delete receives the request, because a successful delete echoes its primary
                // keys from request parameters rather than from the response.
                outputResponse = formatter.prepareDeleteResponse(middlewareResponse, objectMetaData, dcRequest);
                break;
            default:
                // Any other constant of the enum falls through here and keeps the middleware
                // response as is.
                Tracer.stopSpan(span);
                return outputResponse;
            }
        } else {
            Tracer.stopSpan(span);
            return outputResponse;
        }
        Tracer.stopSpan(span);
        return outputResponse;

    }

    private OnlineResponseFormatter() {
    }
}
