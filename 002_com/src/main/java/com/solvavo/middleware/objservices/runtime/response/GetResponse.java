/*
 * Holds the outcome of a GET operation: a map of response values, a flag that tells whether more
 * changes remain, and an error message.
 */
package com.solvavo.middleware.objservices.runtime.response;

import java.util.HashMap;
import java.util.Map;

public class GetResponse {

     /**
      * Starts as an empty HashMap, so callers can add entries without creating one.
      */
     private Map<String, Object> responseMap = new HashMap<String, Object>();

     private  boolean hasMoreChangesAvailable = false;

     /**
      * Null means no error has been recorded.
      */
     private String errMessage = null;

     public Map<String, Object> getResponseMap() {
          return responseMap;
     }

     public void setResponseMap(Map<String, Object> responseMap) {
          this.responseMap = responseMap;
     }

     public boolean isHasMoreChangesAvailable() {
          return hasMoreChangesAvailable;
     }

     public void setHasMoreChangesAvailable(boolean hasMoreChangesAvailable) {
          this.hasMoreChangesAvailable = hasMoreChangesAvailable;
     }

     public String getErrMessage() {
          return errMessage;
     }

     public void setErrMessage(String errMessage) {
          this.errMessage = errMessage;
     }
}
