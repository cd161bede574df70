/*
 * Builds the RequestData for an object service call and records its metrics keys. buildCore drives
 * the flow. It parses the payload with a parser chosen by isRequestPassthrough, then copies the
 * method, object id, app id, raw JSON, gateway wrapper and passthrough flag from the request
 * context. It then runs the XSS check and may flag the servlet request for cached execution.
 * Subclasses change behaviour by overriding isRequestPassthrough, addServiceInfoToMetricsBean and
 * setServiceIdForObjectServiceUpload.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.request.parser.RequestData;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectServiceRequestBuilder extends AbstractRequestBuilder {

    private static final Logger LOGGER = LogManager.getLogger(ObjectServiceRequestBuilder.class);

    @Override
    protected PayloadParser getPayloadParser() throws Exception {
        LOGGER.debug("Inside getPayloadParser of ObjectServiceRequestBuilder");
        PayloadParser payloadParser;
        // Passthrough requests get a parser built straight from the servlet request, the response
        // and the context. All others go through the shared factory, which also receives the XSS
        // validator.
        if (isRequestPassthrough()) {
            payloadParser = new PassthroughPayloadParser(getHttpServletRequest(),
                    getRequestContext(), getHttpServletResponse());
        } else {
            payloadParser = PayloadParserUtil.getPayloadParser(getHttpServletRequest(),
                    getHttpServletResponse(), getRequestContext(), getXSSValidator());
        }
        return payloadParser;
    }

    /**
     * Always false here, so this class never picks the passthrough parser; subclasses override it
     * to change that.
     */
    protected boolean isRequestPassthrough() {
        return false;
    }

    @Override
    protected RequestData parsePayload() throws Exception {
        // Takes the data parsed by the parent builder, then stamps the app and service ids from
        // the request context onto it.
        RequestData requestData = super.parsePayload();
        requestData.setAppId(getRequestContext().getAppId());
        requestData.setServiceId(getRequestContext().getServiceId());
        return requestData;
    }

    @Override
    protected void addProcessingStrategy(PayloadParser payloadParser, RequestData requestData) {
        requestData.setRequestProcessingStrategy(
                ProcessingStrategyFactory.getProcessingStrategy(payloadParser, getRequestContext()));
    }

    @Override
    protected RequestData buildCore() throws Exception {
        LOGGER.debug("Inside buildCore of ObjectServiceRequestBuilder");
        RequestContext requestContext = getRequestContext();

        RequestData requestData = parsePayload();
        requestData.setRequestedMethod(requestContext.getRequestedMethod());
        requestData.putParam("objectID", requestContext.getObjectId());
        requestData.setAppId(requestContext.getAppId());
        requestData.putParam("rawJson", requestContext.getRawJson());
        requestData.setMbaasGateWayWrapper(requestContext.getGateWayWrapper());
        // Taken from the context directly rather than from isRequestPassthrough(), so it follows
        // the context even in this class, where that method returns false.
        requestData.setRequestPassThrough(requestContext.isRequestpassthrough());

        doXSSCheck();

        if (requestContext.isRequestCacheSupported()) {
            // Mark the request for the cached executor when upload caching is enabled
            ConfigParam uploadCacheParam =
                    requestContext.getAppMetadata().getConfigParamByParamName("uploadCache");
            // The flag is set only when the parameter exists and its value reads as "true" in any
            // case. A missing parameter, a null value or text such as "yes" leaves the attribute
            // unset.
            if (null != uploadCacheParam && Boolean.parseBoolean(uploadCacheParam.getValue())) {
                getHttpServletRequest().setAttribute("isCachedObjectRequestExecutor", true);
            }
        }
        return requestData;
    }

    @Override
    protected void addServiceInfoToMetricsBean() {
        // Set all the service generic keys
        addObjectServicesInfoToMetricsBean();
        // object service specific keys
        MetricsUtils.addParamToMetricsBean(getHttpServletRequest(), "oname", "not applicable");
    }

    protected void addObjectServicesInfoToMetricsBean() {
        MetricsUtils.addParamToMetricsBean(getHttpServletRequest(), "svcgroup",
                getRequestContext().getAppId());
        MetricsUtils.addParamToMetricsBean(getHttpServletRequest(), "svctype", "object");
        setRequestTypeAndRequestMethod();
    }

    protected void setServiceIdForObjectServiceUpload(HttpServletRequest httpServletRequest) {
        MetricsUtils.addParamToMetricsBean(httpServletRequest,  "svcid",
                getRequestContext().getServiceId());
    }

    private void setRequestTypeAndRequestMethod() {
        // Called through the overridable method so that a subclass can supply its own "svcid"
        // value.
        setServiceIdForObjectServiceUpload(getHttpServletRequest());
        MetricsUtils.addParamToMetricsBean(getHttpServletRequest(),  "reqtype",
                getRequestContext().getRequestType());
        MetricsUtils.addParamToMetricsBean(getHttpServletRequest(),  "omethod",
                getObjectServiceMethod());
    }

    private String getObjectServiceMethod() {
        String overrideMethod = getRequestContext().getRequestOverrideMethod();
        // An override method wins when it is non-blank and not "upload" in any case. For example,
        // override "get" gives "get", while override "UPLOAD" or an empty one falls back to the
        // requested method.
        return StringUtils.isNotBlank(getRequestContext().getRequestOverrideMethod())
                && !"upload".equalsIgnoreCase(overrideMethod) ? overrideMethod
                        : getRequestContext().getRequestedMethod();
    }
}
