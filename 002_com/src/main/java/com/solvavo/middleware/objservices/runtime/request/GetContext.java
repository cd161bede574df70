/*
 * Carries the state of one GET operation between processing steps: the servlet request and
 * response, the client's query parameters, the delta context, the application metadata and a
 * response holder. The constructor fixes the request-side values. The response object, object ID,
 * batch size (starting at -1) and offline flag are filled in later through setters, and the delta
 * context can be replaced.
 */
package com.solvavo.middleware.objservices.runtime.request;

import com.solvavo.middleware.objservices.runtime.ResponseDeltaContextDTO;
import com.solvavo.middleware.objservices.runtime.response.GetResponse;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GetContext contains the request and response variables of a GET operation.
 * The originalURLParams hold all query parameters of the
 * incoming client request
 *
 */

public class GetContext {

     private HttpServletRequest httpServletRequest = null;

     private HttpServletResponse httpServletResponse = null;

     /**
      * Query parameters as received from the client, each name mapped to all of its values.
      */
     private Map<String, String[]> originalURLParams = null;

     private ResponseDeltaContextDTO deltaContextObj = null;

     private ApplicationMetadata appMetadata = null;

     /**
      * Created eagerly, so getResponseObj returns a usable object even if setResponseObj is never
      * called.
      */
     private GetResponse responseObj = new GetResponse();

     /**
      * Stays null until setObjectID is called; the constructor does not set it.
      */
     private String  objectID = null;
     
     /**
      * Batch size for GET request
      * 
      */
     int batchSize = -1;
     
     /**
      * False until setDownloadOffline(true) is called.
      */
     boolean downloadOffline = false;

     /**
      * Stores the five arguments as given; none of them are checked for null.
      */
     public GetContext(HttpServletRequest httpServletRequest,
               HttpServletResponse httpServletResponse,
               Map<String, String[]> originalURLParams,
               ResponseDeltaContextDTO deltaContextObj,
               ApplicationMetadata appMetadata) {
          this.httpServletRequest = httpServletRequest;
          this.httpServletResponse = httpServletResponse;
          this.originalURLParams = originalURLParams;
          this.deltaContextObj = deltaContextObj;
          this.appMetadata = appMetadata;
     }

     public HttpServletRequest getHttpServletRequest() {
          return httpServletRequest;
     }

     public HttpServletResponse getHttpServletResponse() {
          return httpServletResponse;
     }

     public ResponseDeltaContextDTO getDeltaContextObj() {
          return deltaContextObj;
     }
     
     /**
      * Replaces the delta context that was passed to the constructor.
      */
     public void setDeltaContextObj(ResponseDeltaContextDTO deltaContextObj) {
          this.deltaContextObj = deltaContextObj;
     }
     public ApplicationMetadata getAppMetadata() {
          return appMetadata;
     }

     public GetResponse getResponseObj() {
          return responseObj;
     }

     /**
      * Replaces the eagerly created GetResponse; passing null makes getResponseObj return null.
      */
     public void setResponseObj(GetResponse responseObj) {
          this.responseObj = responseObj;
     }

     public Map<String, String[]> getOriginalURLParams() {
          return originalURLParams;
     }

     public String getObjectID() {
          return objectID;
     }

     public void setObjectID(String objectID) {
          this.objectID = objectID;
     }

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public boolean isDownloadOffline() {
		return downloadOffline;
	}

	public void setDownloadOffline(boolean downloadOffline) {
		this.downloadOffline = downloadOffline;
	}
}
