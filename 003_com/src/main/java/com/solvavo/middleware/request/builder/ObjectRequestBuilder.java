/*
 * Object-specific builder that takes its passthrough flag from the request context and records the
 * object id as the "oname" metric. For bulk requests the "svcid" metric becomes the object id plus
 * "-upload", so object "Order" gives "Order-upload"; otherwise it is the service id from the
 * context.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.metrics.MetricsUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectRequestBuilder extends ObjectServiceRequestBuilder {

    private static final Logger LOGGER = LogManager.getLogger(ObjectRequestBuilder.class);

    @Override
    protected boolean isRequestPassthrough() {
        return getRequestContext().isRequestpassthrough();
    }

    @Override
    protected void addServiceInfoToMetricsBean() {
        LOGGER.debug("Inside addServiceInfoToMetricsBean()");
        // Set all the service generic keys
        addObjectServicesInfoToMetricsBean();
        // object service specific keys are added below
        MetricsUtils.addParamToMetricsBean(getHttpServletRequest(), "oname",
                getRequestContext().getObjectId());
    }

    @Override
    protected void setServiceIdForObjectServiceUpload(HttpServletRequest httpServletRequest) {
        MetricsUtils.addParamToMetricsBean(httpServletRequest, "svcid",
                getRequestContext().isBulkRequest()
                        ? getServiceIdForObjectUpload(getRequestContext().getObjectId())
                        : getRequestContext().getServiceId());
    }

    private String getServiceIdForObjectUpload(String objectName) {
        return new StringBuilder().append(objectName).append("-").append("upload")
                .toString();
    }

}
