/*
 * Builds the request data for an object-service call: it parses the payload, copies routing values
 * from the request context onto the result, runs the XSS check and records metrics parameters on
 * the servlet request. buildCore drives the flow by calling parsePayload, which relies on the
 * inherited parsing that uses getPayloadParser. Each traced step opens a tracing span and stops it
 * in a finally block, so the span closes even when parsing throws. The metrics methods chain from
 * addServiceInfoToMetricsBean through the helpers to the method name chosen by
 * getObjectServiceMethod.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.request.parser.RequestData;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class ObjectServiceRequestBuilder extends AbstractRequestBuilder {

    private static final Logger LOGGER = Logger.getLogger(ObjectServiceRequestBuilder.class);

    @Override
    protected PayloadParser getPayloadParser()
		    throws Exception {

	LOGGER.D().debugLog(Logger.T, "Inside getPayloadParser of ObjectServiceRequestBuilder");
       // Subclasses that return true from isRequestPassthrough get a parser that is also given the
       // response. Otherwise the shared utility picks a parser and passes it the XSS validator.
       return this.isRequestPassthrough() ? new PassthroughPayloadParser(getHttpServletRequest(),
                getRequestContext(), getHttpServletResponse()) : PayloadParserUtil.getPayloadParser(getHttpServletRequest(),
		getHttpServletResponse(), getRequestContext(), getXSSValidator());
    }

    /**
     * Indicates whether the payload is handled by a passthrough parser (true)
     * or by the standard payload parser (false).
     */
    protected boolean isRequestPassthrough() {
	// Fixed to false here, so this builder uses the standard parser unless a subclass overrides
	// this method.
	return false;
    }

    @Override
    protected RequestData parsePayload() throws Exception {
	Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "parsePayload");
	try {
	    RequestData requestData = super.parsePayload();
	    requestData.setAppId(this.getRequestContext().getAppId());
	    requestData.setServiceId(this.getRequestContext().getServiceId());
	    return requestData;
	} finally {
	    Tracer.stopSpan(span);
	}
    }

    @Override
    protected void addProcessingStrategy(PayloadParser payloadParser, RequestData requestData) {
	requestData.setRequestProcessingStrategy(ProcessingStrategyFactory.getProcessingStrategy(payloadParser, this.getRequestContext()));
    }

    @Override
    protected RequestData buildCore() throws Exception {
	LOGGER.D().debugLog(Logger.T, "Inside buildCore of ObjectServiceRequestBuilder");
	Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "buildCore");
	try {
	    RequestContext requestContext = this.getRequestContext();
	    // Calls the overridden parsePayload, so the app and service ids are already set when it
	    // returns; appId is written again below from the same context.
	    RequestData requestData = this.parsePayload();

	    requestData.setRequestedMethod(requestContext.getRequestedMethod());
	    requestData.putParam("objectID", requestContext.getObjectId());
	    requestData.setAppId(requestContext.getAppId());
	    requestData.putParam("rawJson", requestContext.getRawJson());
	    requestData.setMbaasGateWayWrapper(requestContext.getGateWayWrapper());
	    requestData.setRequestPassThrough(requestContext.isRequestpassthrough());
	    // Runs after the parameters above are stored, so the check sees the object id and the raw
	    // JSON.
	    doXSSCheck();
	    if (requestContext.isRequestCacheSupported()) {
		ConfigParam uploadCacheParam = requestContext.getAppMetadata().getConfigParamByParamName("uploadCache");
		// Boolean.parseBoolean treats a null value, or anything other than case-insensitive
		// "true", as false, so the attribute is set only for an explicit true.
		if (null != uploadCacheParam && Boolean.parseBoolean(uploadCacheParam.getValue())) {
		    getHttpServletRequest().setAttribute("isCachedObjectRequestExecutor", true);
		}
	    }
	    return requestData;
	} finally {
	    Tracer.stopSpan(span);
	}
    }

    @Override
    protected void addServiceInfoToMetricsBean() {
	addObjectServicesInfoToMetricsBean();
	// This builder has no object name to report, so a fixed placeholder is recorded.
	MetricsUtils.addParamToMetricsBean(getHttpServletRequest(), "oname", "not applicable");
    }

    protected void addObjectServicesInfoToMetricsBean() {
	MetricsUtils.addParamToMetricsBean(getHttpServletRequest(), "svcgroup", getRequestContext().getAppId());
	MetricsUtils.addParamToMetricsBean(getHttpServletRequest(), "svctype", "object");
	setRequestTypeAndRequestMethod();
    }

    protected void setServiceIdForObjectServiceUpload(HttpServletRequest httpServletRequest) {
	MetricsUtils.addParamToMetricsBean(httpServletRequest, "svcid", getRequestContext().getServiceId());
    }

    private void setRequestTypeAndRequestMethod() {
	setServiceIdForObjectServiceUpload(getHttpServletRequest());
	MetricsUtils.addParamToMetricsBean(getHttpServletRequest(), "reqtype", getRequestContext().getRequestType());
	MetricsUtils.addParamToMetricsBean(getHttpServletRequest(), "omethod", getObjectServiceMethod());
    }
    
    private String getObjectServiceMethod() {
	String overrideMethod = getRequestContext().getRequestOverrideMethod();
	// An override wins unless it is blank or equals "upload" in any case. For example, override
	// "get" yields "get", while override "UPLOAD" with requested method "create" yields "create".
	return (StringUtils.isNotBlank(getRequestContext().getRequestOverrideMethod()) && !"upload".equalsIgnoreCase(overrideMethod)) ? overrideMethod
		: getRequestContext().getRequestedMethod();
    }
}
