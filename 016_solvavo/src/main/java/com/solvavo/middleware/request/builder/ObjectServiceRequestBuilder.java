/*
 * Builds the RequestData for an object-service request. It picks a payload parser, parses the
 * payload, then copies the app, service, method, object id, raw JSON, gateway wrapper and
 * passthrough flag from the shared requestContext onto the result. The inherited fields
 * httpServletRequest, httpServletResponse, requestContext and xssValidator are read throughout, so
 * they must be set before buildCore runs. A separate metrics path writes the service group, type,
 * id, request type and method into the request's metrics bean.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.MetricsBeanUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectServiceRequestBuilder extends AbstractRequestBuilder {
	
    private static final Logger LOGGER = LogManager.getLogger(ObjectServiceRequestBuilder.class);

    @Override
    protected PayloadParser getPayloadParser() throws Exception {
        LOGGER.debug("Inside getPayloadParser of ObjectServiceRequestBuilder");
        // Passthrough requests get a PassthroughPayloadParser. Otherwise PayloadParserUtil chooses
        // download, single-record or bulk-upload parsing, and it also stores a cloned copy of the
        // payload on requestContext, which buildCore later copies under rawJson.
        if(isRequestPassthrough()){
            return new PassthroughPayloadParser(httpServletRequest, requestContext, httpServletResponse);
        } else {
            return PayloadParserUtil.getPayloadParser(httpServletRequest, httpServletResponse,
                requestContext, xssValidator);
        }
    }


    /**
	 * @return if request is passthrough
	 */
    protected boolean isRequestPassthrough(){
        // Returns false here, so this class takes the PayloadParserUtil path unless a subclass
        // overrides this protected hook.
        return false;
    }

    @Override
    protected RequestData parsePayload() throws Exception {
        RequestData requestData = super.parsePayload();
        // updating few top level entries in requestdata from requestContext
        requestData.setAppId(requestContext.getAppId());
        requestData.setServiceId(requestContext.getServiceId());
        return requestData;
    } 

    @Override
    protected void addProcessingStrategy(PayloadParser payloadParser, RequestData requestData){
            // The factory picks the strategy from the parser in use together with the request
            // context.
            requestData.setRequestProcessingStrategy(ProcessingStrategyFactory
                    .getProcessingStrategy(payloadParser, requestContext));
    }

    @Override
    protected RequestData buildCore() throws Exception {
            LOGGER.debug("Inside buildCore of ObjectServiceRequestBuilder");
            RequestData requestData = parsePayload();
            requestData.setRequestedMethod(requestContext.getRequestedMethod());

            requestData.putParam("objectID",requestContext.getObjectId());
            requestData.setAppId(requestContext.getAppId());
            requestData.putParam("rawJson", requestContext.getRawJson());
            requestData.setMbaasGateWayWrapper(requestContext.getGateWayWrapper());
            requestData.setRequestPassThrough(requestContext.isRequestpassthrough());
            // The XSS check runs only after every context value has been copied onto requestData.
            doXSSCheck();

            if (requestContext.isRequestCacheSupported()) {
                // Caching needs both the context flag and the app's uploadCache config.
                // Boolean.parseBoolean yields true only for the text "true" in any letter case, so
                // a missing param or a value like "yes" leaves the attribute unset.
                ConfigParam uploadCacheParam = requestContext.getAppMetadata().getConfigParamByParamName("uploadCache");

                if (null != uploadCacheParam && Boolean.parseBoolean(uploadCacheParam.getValue())) {
                    httpServletRequest.setAttribute("isCachedObjectRequestExecutor", true);
                }
            }
            return requestData;
    }
    
    	@Override
   	 	protected void addServiceInfoToMetricsBean() {
    		// Writes svcgroup, svctype, svcid, reqtype and omethod first, then oname with a fixed
    		// placeholder value.
    		addObjectServicesInfoToMetricsBean();
            MetricsBeanUtils.addParamToMetricsBean(httpServletRequest, "oname", "not applicable"); //Right now object name is not given by using " not applicable" as value
    	}
    	protected void addObjectServicesInfoToMetricsBean() {
            MetricsBeanUtils.addParamToMetricsBean(httpServletRequest, "svcgroup", requestContext.getAppId());
            MetricsBeanUtils.addParamToMetricsBean(httpServletRequest, "svctype", "object");
            setRequestTypeAndRequestMethod();
        }

        /**
         * Protected, so a subclass can change how svcid is recorded in the metrics bean.
         */
        protected void setServiceIdForObjectServiceUpload(HttpServletRequest httpServletRequest) {
            MetricsBeanUtils.addParamToMetricsBean(httpServletRequest, "svcid", requestContext.getServiceId());
        }

        private void setRequestTypeAndRequestMethod() {
            setServiceIdForObjectServiceUpload(httpServletRequest);
            MetricsBeanUtils.addParamToMetricsBean(httpServletRequest,
                    "reqtype", requestContext.getRequestType());
            MetricsBeanUtils.addParamToMetricsBean(httpServletRequest, "omethod",
                    getObjectServiceMethod());
        }

        /*
        Prefers the request override method unless it is blank or "upload";
        otherwise falls back to the requested method.
         */
        private String getObjectServiceMethod() {
            // Examples: an override of "query" gives "query". An override of "UPLOAD" matches
            // "upload" ignoring case, so the requested method is used. A null or blank override
            // also falls back to the requested method.
            String overrideMethod = requestContext.getRequestOverrideMethod();
            return StringUtils.isNotBlank(requestContext.getRequestOverrideMethod()) && !"upload".equalsIgnoreCase(overrideMethod)
                    ? overrideMethod : requestContext.getRequestedMethod();
        }

}
