/*
 * Receives the outcome of one uploaded row from an asynchronous service call and records it in the
 * shared bulk response. All state comes from the Context passed in: the request row, the response
 * data, the app and input metadata, and a CountDownLatch. The last step of each callback counts
 * that latch down, so a waiting caller can count finished rows. On success the row strategy's
 * afterProcessing runs and a success record is added; errors and failures go through the abort
 * policy.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.appservices.servlet.RowUploadHandler;
import com.wellato.adapter.model.Context;
import com.solvavo.middleware.controller.AppServicesAsyncHandlerChain;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;

import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class BulkUploadAsyncHandler implements RowUploadHandler, AppServicesAsyncHandlerChain  { 
	
/*
 *  Callback method called by the service caller implementation in case of success
 */
  public void onSuccess(HttpServletRequest request, HttpServletResponse response, Row responseRow,  Context context) {
      // assemble the response payload
      Row requestRow = (Row) context.get("requestRow");
      ObjectServiceResponseData objectServiceResponseData = (ObjectServiceResponseData)context.get("objectServiceResponseData");
      ApplicationMetadata appMetadata = (ApplicationMetadata)context.get("appMetadata");
      requestRow.getStrategy().afterProcessing(requestRow, responseRow, (InputPayloadMetadata)context.get("inputPayloadMetadata"), appMetadata);
      JsonObject responseJson = RowUtil.prepareSuccessResponseJson(objectServiceResponseData, requestRow, responseRow);
      objectServiceResponseData.updateResponseRecordsAndIncrementSuccessCount(responseJson, requestRow.getMetadata().getObjectName());
      CountDownLatch latch = (CountDownLatch)context.get("latch");
      latch.countDown();
      
  }
  
  BulkUploadAsyncHandler(){
  }

  /*
   * Callback method called by the service caller implementation in case of error.
   */
  public void onError(HttpServletRequest request, HttpServletResponse response, Exception exception, Context context) {
	  String errorMessage = "";
      // A null or blank exception message is replaced by a fixed message key string.
      if(exception.getMessage()!=null && StringUtils.isNotBlank(exception.getMessage())){
          errorMessage = exception.getMessage();
      }else{
          errorMessage = "error_occured_while_processing_record";
      }
      // This parses the errorCode and sets that as opStatus
     long opstatus = 14056;
      // Opstatus defaults to 14056; a MiddlewareException with a non-blank error code overrides
      // it, and that code must be numeric for Long.parseLong, e.g. "17005" gives opstatus 17005.
      if(exception instanceof MiddlewareException){
    	  String opstatusStr = ((MiddlewareException)exception).getErrorCode();
    	  if(StringUtils.isNotBlank(opstatusStr)){
    		  opstatus  = Long.parseLong(opstatusStr);
    	  }
      }
      Row requestRow = (Row) context.get("requestRow");
      requestRow.getMetadata().setErrMsg(errorMessage);
      requestRow.getMetadata().setOpstatus(opstatus);
      processingFailedRecords(context);
  }
  
  /**
   * The abort policy decides how the response data takes the failed row; the latch is counted down
   * only after that, so a waiting thread sees the failure already recorded.
   */
  private void processingFailedRecords(Context context){
      ((InputPayloadMetadata)context.get("inputPayloadMetadata")).getAbortPolicy()
              .processFailedResponse((ObjectServiceResponseData)context.get("objectServiceResponseData"), (Row) context.get("requestRow"));
      ((CountDownLatch)context.get("latch")).countDown();    		
	   
  }
  
  @Override
  public void onFailure(HttpServletRequest request, HttpServletResponse response, Row result, Context context) {
	  processingFailedRecords(context);
  }
  @Override
  public AppServicesAsyncHandler<?> getParentHandler(Context parentContext) {
	  // Returns whatever was stored under "handler" in the parent context.
	  return (AppServicesAsyncHandler<?>) parentContext.get("handler");
  }
}
