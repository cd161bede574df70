/*
 * Produces object service metadata for one request, either in full or incrementally from a
 * timestamp, and prints it to the response. executeRequest reads the request data, metrics bean
 * and device log bean from request attributes and records version metrics. It takes the
 * incremental path only when a $filter is present and the service version header is not 1.0, then
 * logs the body and writes it. getCriteriaFromOdataString and getTimestampFromCriteria turn the
 * filter into the timestamp the incremental lookup needs, and every failure leaves as a
 * ServletException.
 */
package com.solvavo.middleware.appservices.servlet;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.criteria.IFilter;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.util.criteria.CriteriaBuilder;
import com.wellato.adapter.util.criteria.CriteriaBuilderFactory;
import com.wellato.mobilefabric.temenos.Logger;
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

import org.apache.commons.lang3.StringUtils;

 public class MetadataRequestExecutor implements RequestExecutor {

     private static final Logger LOGGER = Logger.getLogger(MetadataRequestExecutor.class);
     /**
      * Filled on the first getInstance call and returned by later ones; the executor keeps no
      * per-request fields, so one instance serves all requests.
      */
     private static MetadataRequestExecutor requestExecutor = null;

     public static MetadataRequestExecutor getInstance() {

         if (requestExecutor == null) {
             requestExecutor = new MetadataRequestExecutor();
         }

         return requestExecutor;
     }

     @Override
     public void executeRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException {

         PrintWriter out;

         try {
             out = response.getWriter();
             ObjectServiceRequestData requestData = (ObjectServiceRequestData) request.getAttribute("requestdata");
             AppVersion appVersion = requestData.getAppVersion();
             String objectName = requestData.getObjectId();
             Map<String, String> queryParamMap = requestData.getQueryParamMap();
             String metadata = null;
             String odataString = queryParamMap.get("$filter");
             // Log metrics information
             MetricsBean metricsBean = (MetricsBean) request.getAttribute("metricsBean");
             if (metricsBean != null) {
                 // rver records the header exactly as sent, possibly null or empty, while svcver
                 // falls back to the application's runtime version for the appID parameter when
                 // the header is empty.
                 String apiVersion = (String) requestData.getCustomParam("X-Kony-Service-Version");
                 metricsBean.addParam("rver", apiVersion);
                 if (StringUtils.isEmpty(apiVersion)) {
                     // Get runtime version of the application.
                     apiVersion = MiddlewareUtils.getRuntimeVersion(requestData.getAppMetadata().getAppCache(),
                             request.getParameter("appID"));
                 }
                 metricsBean.addParam("svcver", apiVersion);
                 // The status is recorded as 200 before the metadata is built, so it stays 200
                 // even if a later step throws.
                 metricsBean.addParam("httpStatusCode", HttpServletResponse.SC_OK);
             }
             // Both conditions are needed for the incremental path; with no $filter, or with
             // version 1.0, the full metadata is returned.
             if ((!StringUtils.isEmpty(odataString)) && (!"1.0".equals(requestData.getCustomParam("X-Kony-Service-Version")))) {
                 // Encode the $filter value before building the criteria from it
                 String encodedValue = EncodeUtils.encode(odataString);
                 // The encoded value is put back behind the $filter= key, so the criteria builder
                 // receives a query-style string rather than the bare expression.
                 odataString = "$filter=" + encodedValue;
                 Criteria criteria = getCriteriaFromOdataString(odataString);
                 // May be null when no equality filter on timestamp exists; that null is passed to
                 // the incremental lookup as is.
                 String timestamp = getTimestampFromCriteria(criteria);
                 metadata = AfnServletHelper.performGetIncrementalMetadata(appVersion, timestamp, objectName, requestData);
             } else {
                 metadata = AfnServletHelper.performGetMetadata(requestData, request.getRequestURI());
             }

             DeviceResponseData deviceResponseData = (DeviceResponseData) request.getAttribute("DeviceResLogBean");
             // The DeviceResLogBean attribute is read again for logging after the body has been
             // set on it; a missing attribute ends in the Throwable branch below.
             deviceResponseData.setBody(metadata);
             DiagnosticLogService.logDeviceResponseData((DeviceResponseData) request.getAttribute("DeviceResLogBean"));
             // The metadata is written only after the device response is logged, so a logging
             // failure leaves the response body empty.
             out.print(metadata);

         } catch (DataAccessException e) {
             // DataAccessException is kept as the cause, ObjectServicesException keeps only its
             // message, and any other Throwable is logged and wrapped in a DataAccessException
             // first.
             throw new ServletException(e);
         } catch (ObjectServicesException e) {
             throw new ServletException(e.getMessage());
         } catch (Throwable t) {
             LOGGER.E().errorLog(Logger.T, "Error occurred in getMetadata ", t);
             throw new ServletException(new DataAccessException(t));
         }
     }

     /**
      * Parses a query-style string such as $filter=<encoded expression> into a Criteria; parse
      * errors leave as DataAdapterException and reach the Throwable branch of executeRequest.
      */
     private Criteria getCriteriaFromOdataString(String sbCriteria) throws DataAdapterException {
         CriteriaBuilder criteriaBuilder = CriteriaBuilderFactory.create(sbCriteria);
         return criteriaBuilder.getCriteria();
     }

     /**
      * Returns the value of the first plain Filter whose key is timestamp and whose type is eq,
      * both compared without case; for example, key Timestamp with type EQ matches, while
      * timestamp with type gt is skipped. Other IFilter kinds are ignored, and null means no
      * match.
      */
     private String getTimestampFromCriteria(Criteria criteria) {

         List<IFilter> filtersList = criteria.getFilters();
         for (int i = 0; i < filtersList.size(); i++) {
             IFilter filter = filtersList.get(i);
             if (filter instanceof Filter) {
                 Filter timeStampFilter = (Filter) filter;
                 String filterType = timeStampFilter.getFilterType().toString();
                 if ("timestamp".equalsIgnoreCase(timeStampFilter.getFilterKey().toString())) {
                     if ("eq".equalsIgnoreCase(filterType)) {
                         return timeStampFilter.getFilterValue().toString();
                     }
                 }
             }
         }
         return null;
     }

 }
