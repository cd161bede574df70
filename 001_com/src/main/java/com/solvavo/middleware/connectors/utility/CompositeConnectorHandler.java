/*
 * Static helpers for composite services flatten nested result data into request parameters and
 * merge one record's params into another. recordsToRequestParam walks records depth-first through
 * datasetToRequestParam and itself. For each record it adds the record's own params, then the
 * records of its datasets, then its child records.
 */
package com.solvavo.middleware.connectors.utility;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Provides helper methods for composite services: copies result data into request params and merges records.
 *
 */
public final class  CompositeConnectorHandler extends OrchestrationServiceHandler{
  
  private CompositeConnectorHandler(){
    //does nothing    
  }
  
  /**
   * Delegates to the parent helper, which appends the failure opstatus and this fixed message to
   * the result.
   */
  public static void addFailedopstatusForCompositeService(Result finalResult){    
    String failedOpstatusCompositeService = "One or more of the services failed in composite service.";
    addFailedopstatusForOrchestrationService(finalResult,failedOpstatusCompositeService); 
  }

  public static void recordsToRequestParam(List<Record> recordsList, DataControllerRequest request){		

		for (Record record : recordsList){
			paramsToRequestParam(record.getAllParams(),request);
			datasetToRequestParam(record.getAllDatasets(),request);
			recordsToRequestParam(record.getAllRecords(),request);
		}

	}

  public static void paramsToRequestParam(List<Param> paramList,DataControllerRequest request){
    for(Param param : paramList){
      request.addRequestParam_(param.getName(), param.getValue());
    }
  }	

  public static void datasetToRequestParam(List<Dataset> dset,DataControllerRequest request){
		for ( Dataset dataset : dset){
			// Null datasets and datasets with no records are skipped.
			if(dataset!=null && dataset.getAllRecords().size()>0){
				recordsToRequestParam(dataset.getAllRecords(),request);
			}
		}

	}

		public static void mergeRecords(Record existRecord, Record record){

			// A param missing from existRecord is added. An existing param takes the incoming
			// value only when its own value is blank (null, empty or whitespace), so non-blank
			// existing values win. Datasets and child records of record are not merged.
			for(Param param : record.getAllParams()){
				Param existParam = existRecord.getParam(param.getName());
				if(existParam == null){
					existRecord.addParam(param);
				}else{
					if(StringUtils.isBlank(existParam.getValue())){
						existParam.setValue(param.getValue());
					}
				}
			}
		}
  
}
