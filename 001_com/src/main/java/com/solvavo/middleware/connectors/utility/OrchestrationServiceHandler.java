/*
 * Builds error results for orchestration services. One method turns a ConnectorException into a
 * Result carrying opstatus, an optional errmsg and a generated errid. The other appends a fixed
 * failure opstatus and a given message to an existing result.
 */
package com.solvavo.middleware.connectors.utility;

import com.solvavo.middleware.common.CSRIssueLogger;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.utilities.ConfigUtility;

public class OrchestrationServiceHandler {
 
  /**
   * Protected so subclasses such as CompositeConnectorHandler can extend it.
   */
  protected OrchestrationServiceHandler(){
    //does nothing
    
  }
  public static Result prepareResultOnExceptionForOrchestrationService(DataControllerRequest request, ConnectorException ex){
    Result result=null;
    String csrID =CSRIssueLogger.generateCSRID();
    // A Result left in the ResultOnException request attribute is reused once, and the attribute
    // is cleared so a later failure starts from a new Result.
    if(request.getAttribute("ResultOnException") != null){
      result = (Result)request.getAttribute("ResultOnException");
      request.setAttribute("ResultOnException", null);
    }else
      result = new Result();
    
    result.addParam(new Param("opstatus",ex.getErrorCode(),"int"));
    // The error message is included unless log.description.error is configured false; it defaults
    // to true.
    if (ConfigUtility.getBoolean("log.description.error", true)) {
      result.addParam(new Param("errmsg",ex.getMessage(),"string"));
    }
    result.addParam(new Param("errid",csrID,"string"));
    return result;   
    
  }
  protected static void addFailedopstatusForOrchestrationService(Result finalResult, String errorMessage){
  
  Param failedOpstatus = new Param("opstatus","1582",  "int");
  Param failedErrmsg = new Param("errmsg", errorMessage, "string");
  
  //Adding the "failed" opstatus and errmsg to final response
  finalResult.addParam(failedOpstatus); 
  finalResult.addParam(failedErrmsg);
  
  }
}
