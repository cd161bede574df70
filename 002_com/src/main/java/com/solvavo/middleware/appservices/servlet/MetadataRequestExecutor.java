/*
 * Writes object-service metadata to the response, either full or incremental. It reads the request
 * data stored under the "requestdata" attribute and records version values on the metrics bean
 * when one is present. It chooses incremental metadata when a $filter query parameter is given and
 * the service version header is not "1.0", taking the timestamp from an eq filter in the parsed
 * OData criteria; otherwise it fetches full metadata. The result is set on the diagnostic
 * device-response bean, logged, and then printed. Failures are rethrown as ServletException.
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
import com.solvavo.middleware.datasourcelogs.DeviceResponseData;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.exceptions.ObjectServicesException;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.request.builder.ObjectServiceRequestData;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetadataRequestExecutor implements RequestExecutor {

    private static final Logger LOGGER = LogManager.getLogger(MetadataRequestExecutor.class);

    /**
     * Holds the single instance, created by getInstance on its first call.
     */
    private static MetadataRequestExecutor requestExecutor = null;

    /**
     * Creates the instance when the field is null and returns that same object on later calls.
     */
    public static MetadataRequestExecutor getInstance() {
        if (null == requestExecutor) {
            requestExecutor = new MetadataRequestExecutor();
        }

        return requestExecutor;
    }

    @Override
    public void executeRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {
            // The writer is taken up front but written to only after the metadata has been
            // produced and logged.
            PrintWriter out = response.getWriter();

            // Earlier request processing must set this attribute. If it is missing, the null
            // dereference below falls into the Throwable branch and is rethrown as a wrapped
            // DataAccessException.
            ObjectServiceRequestData requestData = (ObjectServiceRequestData)request.getAttribute("requestdata");
            AppVersion appVersion = requestData.getAppVersion();
            String objectName = requestData.getObjectId();

            Map<String, String> queryParamMap = requestData.getQueryParamMap();
            String metadata = null;

            String odataString = queryParamMap.get("$filter");

            MetricsBean metricsBean = (MetricsBean)request.getAttribute("metricsBean");

            // The metrics bean is optional. rver records the raw version header, which may be
            // empty. svcver falls back to the runtime version for the appID parameter when the
            // header is empty. The 200 status is recorded before the metadata is fetched.
            if (null != metricsBean) {

                String apiVersion = (String)(requestData.getCustomParam("X-Kony-Service-Version"));
                metricsBean.addParam("rver", apiVersion);
                if (StringUtils.isEmpty(apiVersion)) {
                    String appMfsVer = MiddlewareUtils.getRuntimeVersion(requestData.getAppMetadata().getAppCache(),
                        request.getParameter("appID"));
                    apiVersion = appMfsVer;
                }
                metricsBean.addParam("svcver", apiVersion);
                metricsBean.addParam("httpStatusCode", 200);
            }

            // For example, $filter "timestamp eq 123" with version "2.0" takes the incremental
            // branch. Version "1.0", or no $filter at all, takes the full branch.
            if (!(StringUtils.isEmpty(odataString))
                 && !("1.0".equals(requestData.getCustomParam("X-Kony-Service-Version")))) {

                // The filter value is encoded and then prefixed with "$filter=" to form the query
                // text CriteriaBuilderFactory parses.
                String encodedValue = EncodeUtils.encode(odataString);
                odataString = "$filter=" + encodedValue;
                Criteria criteria = getCriteriaFromOdataString(odataString);
                // Null when no top-level timestamp eq filter exists; that null is passed on to the
                // incremental call as is.
                String timestamp = getTimestampFromCriteria(criteria);

                metadata = AfnServletHelper.performGetIncrementalMetadata(appVersion, timestamp, objectName,
                    requestData);

            } else {
                metadata = AfnServletHelper.performGetMetadata(requestData, request.getRequestURI());
            }

            // The DeviceResLogBean attribute must be present, or the resulting exception goes
            // through the Throwable branch.
            DeviceResponseData deviceResponseData = (DeviceResponseData)(request.getAttribute("DeviceResLogBean"));
            deviceResponseData.setBody(DiagnosticLogService.convertToJSONQuietly(metadata));
            DiagnosticLogService.logDeviceResponseData((DeviceResponseData)request.getAttribute("DeviceResLogBean"));
            out.print(metadata);

        } catch (DataAccessException e) {
            throw new ServletException(e);
        } catch (ObjectServicesException objectServicesExcn) {
            throw new ServletException(objectServicesExcn.getMessage());
        } catch (Throwable t) {
            LOGGER.error("Error occurred in getMetadata ", t);
            DataAccessException dae = new DataAccessException(t);
            throw new ServletException(dae);
        }
    }

    /**
     * Builds criteria from text such as "$filter=..."; a parse problem surfaces as
     * DataAdapterException.
     */
    private Criteria getCriteriaFromOdataString(String sbCriteria) throws DataAdapterException {
        CriteriaBuilder criteriaBuilder = CriteriaBuilderFactory.create(sbCriteria);
        return criteriaBuilder.getCriteria();
    }

    /**
     * Scans the top-level filters in order and returns the value of the first simple Filter whose
     * key is "timestamp" and whose type is "eq", both compared case-insensitively. Entries that
     * are not Filter instances are skipped. Returns null when nothing matches or the list is
     * empty.
     */
    private String getTimestampFromCriteria(Criteria criteria) {

        List<IFilter> filtersList = criteria.getFilters();
        for (int i = 0; i < filtersList.size(); i++) {
            IFilter filter = filtersList.get(i);
            if (filter instanceof Filter) {
                Filter timeStampFilter = (Filter)filter;
                String filterType = timeStampFilter.getFilterType().toString();
                if ("timestamp".equalsIgnoreCase(timeStampFilter.getFilterKey().toString())
                    && "eq".equalsIgnoreCase(filterType)) {
                    return timeStampFilter.getFilterValue().toString();
                }
            }
        }

        return null;

    }
}
