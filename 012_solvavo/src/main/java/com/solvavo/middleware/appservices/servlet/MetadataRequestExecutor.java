/*
 * Answers metadata requests using the request data and device log bean that earlier code stores as
 * request attributes. If the request has an OData "$filter" and the "X-Kony-Service-Version"
 * custom parameter is not "1.0", the filter is parsed into Criteria. The timestamp in that filter
 * selects incremental metadata; otherwise full metadata is fetched. Either way, the result is
 * logged to the device payload log and the diagnostic log, then printed to the response. Failures
 * come out as ServletException.
 */
package com.solvavo.middleware.appservices.servlet;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.criteria.IFilter;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.util.criteria.CriteriaBuilder;
import com.wellato.adapter.util.criteria.CriteriaBuilderFactory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.common.helper.AfnServletHelper;
import com.solvavo.middleware.config.DevicePayloadLogger;
import com.solvavo.middleware.datasourcelogs.DeviceResponseData;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.exceptions.ObjectServicesException;
import com.solvavo.middleware.request.builder.ObjectServiceRequestData;
import com.solvavo.middleware.utilities.EncodeUtils;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MetadataRequestExecutor implements RequestExecutor {

    private static final Logger LOGGER = Logger.getLogger(MetadataRequestExecutor.class);

    private static MetadataRequestExecutor requestExecutor = null;

    /**
     * Lazily creates one shared instance on first call.
     */
    public static MetadataRequestExecutor getInstance() {
        if (requestExecutor == null) {
            requestExecutor = new MetadataRequestExecutor();
        }
        return requestExecutor;
    }


    @Override
    public void executeRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException {

        String metadata = null;
        try {

            // The writer is taken first but used only after logging, so nothing is written if
            // fetching metadata fails.
            PrintWriter out = response.getWriter();
            ObjectServiceRequestData requestData =
                (ObjectServiceRequestData) request.getAttribute("requestdata");
            AppVersion appVersion = requestData.getAppVersion();
            String objectName = requestData.getObjectId();

            Map<String, String> queryParamMap = requestData.getQueryParamMap();

            String odataString = queryParamMap.get("$filter");

            // An empty or absent filter, or service version "1.0", takes the full-metadata branch.
            if (!StringUtils.isEmpty(odataString) &&
                !"1.0".equals(requestData.getCustomParam("X-Kony-Service-Version"))) {
                // The filter value is encoded and given a "$filter=" prefix, because the criteria
                // builder is fed a query-string style input.
                String encodedValue = EncodeUtils.encode(odataString);
                odataString = "$filter=" + encodedValue;
                Criteria criteria = getCriteriaFromOdataString(odataString);
                // This may be null when no "timestamp eq" filter exists. It is passed on to the
                // incremental call as is.
                String timestamp = getTimestampFromCriteria(criteria);
                metadata =
                    AfnServletHelper.performGetIncrementalMetadata(appVersion, timestamp, objectName, requestData);
            } else {
                metadata = AfnServletHelper.performGetMetadata(requestData, request.getRequestURI());
            }

            DevicePayloadLogger.log("Device Payload Response Body : %s", metadata);

            DeviceResponseData deviceResponseData =
                (DeviceResponseData) request.getAttribute("DeviceResLogBean");

            // The diagnostic body is the JSON form of the metadata, set on the bean before that
            // bean is logged.
            deviceResponseData.setBody(DiagnosticLogService.convertToJSONQuietly(metadata));

            DiagnosticLogService.logDeviceResponseData((DeviceResponseData) request.getAttribute("DeviceResLogBean"));
            
            out.print(metadata);
        } catch (DataAccessException e) {
            ServletException servletException = new ServletException(e);
            throw servletException;
        } catch (ObjectServicesException e) {
            ServletException servletException = new ServletException(e.getMessage());
            throw servletException;
        } catch (Throwable t) {
            LOGGER.error("Error occured in getMetadata ", t);
            DataAccessException dae = new DataAccessException(t);
            ServletException servletException = new ServletException(dae);
            throw servletException;
        }
    }

    private Criteria getCriteriaFromOdataString(String sbCriteria) throws DataAdapterException {
        CriteriaBuilder criteriaBuilder = CriteriaBuilderFactory.create(sbCriteria);
        return criteriaBuilder.getCriteria();
    }

    /**
     * Returns the value of the first plain Filter whose key is "timestamp" in any case and whose
     * type is "eq". Other filter kinds and operators are skipped. For example, filters [timestamp
     * gt 5, timestamp eq 10] give "10". With no match, the result is null.
     */
    private String getTimestampFromCriteria(Criteria criteria) {
        List<IFilter> filtersList = criteria.getFilters();
        for (int i = 0; i < filtersList.size(); i++) {
            IFilter filter = filtersList.get(i);
            if (filter instanceof Filter) {
                Filter timeStampFilter = (Filter) filter;
                String filterType = timeStampFilter.getFilterType().toString();
                if ("timestamp".equalsIgnoreCase(timeStampFilter.getFilterKey().toString()) &&
                    "eq".equalsIgnoreCase(filterType)) {
                    return timeStampFilter.getFilterValue().toString();
                }
            }
        }
        return null;
    }
}
