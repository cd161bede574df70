/*
 * Supplies the object-service hooks for the AbstractRequestBuilder base. addRequestParams derives
 * the effective HTTP method, the bulk flag and a default operation from the servlet request.
 * postValidation applies the app's metadata security level and a logical URL. preBuild validates
 * and authenticates. buildCore parses the payload and copies context values such as object id, raw
 * JSON, the gateway wrapper and the passthrough flag into the RequestData before an XSS check.
 * Subclasses refine the operation, resource name and passthrough choice by overriding these hooks
 * and calling super.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.mbaas.MBAASLogicalUrlEnum;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.request.validator.ObjectServiceRequestValidator;
import com.solvavo.middleware.request.validator.RequestValidator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ObjectServiceRequestBuilder extends AbstractRequestBuilder {

    private static final Logger LOGGER = Logger.getLogger(ObjectServiceRequestBuilder.class);

    @Override
    protected RequestValidator getRequestValidator() {
        return  new ObjectServiceRequestValidator();
    }
    
    @Override
    protected void addRequestParams() {
        LOGGER.debug("Inside addRequestParams of ObjectServiceRequestBuilder");
        super.addRequestParams();
        String overrideMethod = ObjectServiceUtil.getOverrideMethod(httpServletRequest);
        String method = httpServletRequest.getMethod();
        LOGGER.debug("Requested method "+method);
        // A case-insensitive "upload" override marks the request as bulk but keeps the real HTTP
        // method, so POST stays POST. Any other non-blank override replaces the method, so a POST
        // with override PATCH is treated as PATCH.
        if("upload".equalsIgnoreCase(overrideMethod)) {
            context.setBulkRequest(true);
        }else if(StringUtils.isNotBlank(overrideMethod)){ 
            LOGGER.debug("Found X-HTTP-Method-Override header: "+overrideMethod);
            method = overrideMethod;
        }
        context.setRequestedMethod(method);
        // The default operation follows the effective method; subclasses such as
        // ObjectRequestBuilder may replace it afterwards.
        context.setDefaultOperation(OperationEnum.getObjectOperationByHttpmethod(context.getRequestedMethod()));
        // Only the "objects" prefix here; subclasses append the object id and operation.
        context.setResourceName(new StringBuilder("objects").toString());
    }
    
    @Override
    protected void postValidation() throws AppRegistryException {
        LOGGER.debug("Inside postValidation of ObjectServiceRequestBuilder");
        super.postValidation();

        ApplicationMetadata appMetadata = context.getAppMetadata();
        // The security level changes only when the app defines a metadataSecurity config
        // parameter; otherwise it keeps its earlier value.
        ConfigParam metadataCP = appMetadata.getConfigParamByParamName("metadataSecurity");
        if(metadataCP != null) {
            context.setSecurityLevel(metadataCP.getValue());
        }
        // Every object-service request is routed through the metadata user logical URL.
        context.setLogicalUrl(MBAASLogicalUrlEnum.METADATA_LOGICAL_USER_URL);
    }
    
    @Override
    protected PayloadParser getPayloadParser() throws Exception {
        LOGGER.debug("Inside getPayloadParser of ObjectServiceRequestBuilder");
        // Passthrough requests get a parser that forwards the raw body; other requests get
        // whichever parser PayloadParserUtil selects for the request and context.
        return isRequestPassthrough() ? new PassthroughPayloadParser(httpServletRequest, context, httpServletResponse) : PayloadParserUtil.getPayloadParser(httpServletRequest, httpServletResponse, context);
    }
    
    /**
     * The base never uses passthrough; subclasses override this to return the context flag.
     */
    protected boolean isRequestPassthrough() {
        return false;
    }
    
    @Override
    protected RequestData parsePayload() throws AppRegistryException, MiddlewareException, Exception {
        // App and service ids are written onto whatever RequestData the parent's parse returns.
        RequestData requestData = super.parsePayload();
        requestData.setAppId(context.getAppId());
        requestData.setServiceId(context.getServiceId());
        return requestData;
    }
    
    @Override
    protected void addProcessingStrategy(PayloadParser payloadParser, RequestData requestData) {
        // The processing strategy depends on both the parser chosen and the context state.
        requestData.setRequestProcessingStrategy(ProcessingStrategyFactory.getProcessingStrategy(payloadParser, context));
    }
    
    @Override
    protected void preBuild() throws Exception {
        LOGGER.debug("Inside preBuild of ObjectServiceRequestBuilder");
        validateRequestAndAuthenticate();
    }
    
    @Override
    protected RequestData buildCore() throws Exception {
        LOGGER.debug("Inside buildCore of ObjectServiceRequestBuilder");
        RequestData requestData = parsePayload();
        requestData.setRequestedMethod(context.getRequestedMethod());
        requestData.putParam("objectID", context.getObjectId());
        requestData.setAppId(context.getAppId());
        requestData.putParam("rawJson",context.getRawJson());
        requestData.setMbaasGateWayWrapper(context.getGateWayWrapper());
        requestData.setRequestPassThrough(context.isRequestpassthrough());
        // Runs only after the request data is fully populated, just before it is returned.
        doXSSCheck();
        return requestData;
    }

    @Override
    protected void addServiceTypeToMetricsBean() {
        // Tags the request's metrics with svctype=object.
        MetricsUtils.addParamToMetricsBean(httpServletRequest, "svctype", "object");
    }

}
