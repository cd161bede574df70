/*
 * Runs one configured inner service several times and merges every run's result into a single
 * result. execute reads looping settings from the service's config params, lets request parameters
 * and then the pre-processed input map override them, and splits each remaining request parameter
 * by the separator into per-iteration values. It then hands off to a sequential or a concurrent
 * runner. Each runner clones the request per iteration and gives iteration i the i-th value of
 * each split parameter. unifyLoopResults folds the collected results into one dataset with an
 * overall opstatus, and post-processing runs on that merged result.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.common.CSRIssueLogger;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.connectors.utility.LoopingConnectorHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.services.ServiceDelegate;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class LoopingConnector implements Connector {
	/**
	 * Assigned only through setCallingProcessor, and used both to look up the inner service and to
	 * run each iteration, so setCallingProcessor must run before execute.
	 */
	private ServiceDelegate svcDelegate = null;

	/**
	 * Settings are taken in a fixed order of precedence: the config defaults, then request
	 * parameters, then values a pre-processor leaves in the input map, each later source
	 * overriding the earlier one.
	 */
	public Result execute(Service service, DataControllerRequest request, DataControllerResponse response) throws ConnectorInitializationException, ConnectorException {
	   	Result result = null;
	   	logger.debug("------ LoopingConnector Service Called ----- ");
    	Service srvc = new Service();
    	String appID = MiddlewareUtils.getServiceMetadata(service).getAppId();

    	// Collects config params that are not looping settings; passed unchanged to both the
    	// pre-processor and the post-processor.
    	HashMap<String, String> map_ = new HashMap<String, String>();

    	// Fetch exisitng session
    	Session session = request.getSession(false);
    	// The session is only checked and logged here; execute does not use it afterwards.
    	if(session == null) {
    		logger.error("Very rare scenario. Did not find an exisitng session for service " + service.getId());
    	}

    	String separator = ",";
    	// -1 means no fixed count; it is accepted only together with a dependent tag and value, in
    	// which case the sequential runner keeps going until the result matches.
    	int loopCount = -1;
    	String dependant_tag = "";
    	String dependant_value = "";
    	String execType = "Sequential";
    	// While allowLoopCount is false, a loop_count request parameter is ignored; maxLoopCount
    	// caps client-supplied counts only.
    	boolean allowLoopCount = false;
   		int maxLoopCount = 0;

    	/*
    	 * fetch the list of the config params
    	 */
		ArrayList<ConfigParam> cparams = service.getServiceConfig().getServiceConfig();
        if(cparams != null) {
        	int sz = cparams.size();
        	ConfigParam param;
        	String paramName = "";
			for(int i=0;i<sz;i++) {
				param = (ConfigParam)cparams.get(i);
				paramName = param.getName();

                 // Blank config values leave the defaults above in place.
                 if(EXEC_TYPE.equals(paramName)) {
                     if((param.getValue() != null) && (param.getValue().length() != 0)) {
                         execType = param.getValue();
                     }
                 } else if(SERVICE.equals(paramName)) {
                     String serviceID = param.getValue();
                     // An inline appid on the param wins; otherwise the outer service's app is
                     // used, and a blank API version falls back to that app's runtime version.
                     String inlineAppId = StringUtils.isNotBlank(param.getAppid())?param.getAppid():appID;
                     String version = param.getApiVersion();
                     version = StringUtils.isNotBlank(version)?version:MiddlewareUtils.getRuntimeVersion(inlineAppId);
                     try {
                         // srvc is replaced only when a "service" config param is present.
                         srvc = svcDelegate.lookupService(inlineAppId, serviceID, version);
                     } catch (Exception ex) {
                         MiddlewareUtils.maskTrace("MW1582: Not able to lookup service with svcID:" + serviceID, ex);
                         throw new ConnectorException("LoopingConnector", "1582", "Not able to lookup service", ex);
                     }
                 } else if(LOOP_COUNT.equals(paramName)) {
                     if((param.getValue() != null) && (param.getValue().length() != 0)) {
                         try {
                             loopCount = Integer.parseInt(param.getValue());
                         } catch(NumberFormatException nfe) {
                             // On a bad number loopCount keeps its earlier value, which is -1
                             // unless an earlier loop_count param set it.
                             logger.error("The loopCount value provided is invalid.", nfe);
                         }
                     }
                 } else if(LOOP_SEPARATOR.equals(paramName)) {
                     if((param.getValue() != null) && (param.getValue().length() != 0)) {
                         separator = param.getValue();
                     }
                 } else if(DEPENDANT_TAG.equals(paramName)) {
                     if((param.getValue() != null) && (param.getValue().length() != 0)) {
                         dependant_tag = param.getValue();
                     }
                 } else if(DEPENDANT_VALUE.equals(paramName)) {
                     if((param.getValue() != null) && (param.getValue().length() != 0)) {
                         dependant_value = param.getValue();
                     }
                 }else if(DEPENDENT_TAG.equals(paramName)) {
                     // The "dependent" spelling only fills a value the "dependant" spelling left
                     // blank, so "dependant" wins whatever the param order.
                     if(StringUtils.isBlank(dependant_tag) && StringUtils.isNotBlank(param.getValue())) {
                         dependant_tag = param.getValue();
                     }
                 } else if(DEPENDENT_VALUE.equals(paramName)) { 
                     if(StringUtils.isBlank(dependant_value) && StringUtils.isNotBlank(param.getValue())) {
                         dependant_value = param.getValue();
                     }
                 }else if(ALLOW_LOOP_COUNT_FROM_CLIENT.equals(paramName)) {
                     if(StringUtils.isNotBlank(param.getValue())) {
                         allowLoopCount = BooleanUtils.toBoolean(param.getValue()); 
                     }
                 } else if(MAX_LOOP_COUNT_FROM_CLIENT.equals(paramName)) {
                     if(StringUtils.isNotBlank(param.getValue())) {
                         maxLoopCount = Integer.parseInt(param.getValue()); 
                     }
                 } 
                 else {
                     // Unrecognized params are kept for the pre- and post-processors.
                     map_.put(paramName, param.getValue());
                 }
				
			}
        }

        // A non-empty loop_separator in the request replaces the configured separator.
        String str = request.getParameter(LOOP_SEPARATOR);
        if((str != null) && (str.length() != 0)) {
            separator = str;
            logger.debug("Obtained the loop_separator from request : " + separator);
        } else {
            logger.debug("Request parameter loop_separator is missing. Defaulting to value present in service-definition file");
        }
        
		// Both spellings are accepted, and the "dependant" spelling is tried first.
		str = request.getParameter(DEPENDANT_TAG);
		if(StringUtils.isBlank(str)) {
			str = request.getParameter("dependent_tag");
		}

		if((str != null) && (str.length() != 0)) {
            dependant_tag = str;
            logger.debug("Obtained the dependant_tag from request : " + dependant_tag);
		}

		str = request.getParameter(DEPENDANT_VALUE);
		if(StringUtils.isBlank(str)) {
			str = request.getParameter("dependent_value");
		}

		// A request dependant_value is taken only once a tag is known, so a value sent without any
		// tag is ignored.
		if((dependant_tag != null) && (dependant_tag.length() != 0) && (str != null) && (str.length() != 0)) {
            dependant_value = str;
            logger.debug("Obtained the dependant_value from request : " + dependant_value);
		}

		str = request.getParameter(LOOP_COUNT);

		try{
			// A parse failure is caught below and loopCount keeps its config value.
			if(allowLoopCount && (str != null) && (str.length() != 0)) {
				loopCount = Integer.parseInt(str);
				logger.debug("Obtained the loop_count from request : " + loopCount);
			}
		} catch(Exception e){
            logger.error("Request parameter loop_count not found in the request. Defaulting to value in service-def", e);
		}

		// We need an explicit check for negative values of loopCount
		if(loopCount <0 && ((dependant_tag == null)||(dependant_tag.length() == 0)||
							(dependant_value == null)||(dependant_value.length() == 0))) {
			// Example: loopCount -1 with tag "status" and value "done" passes; with -1 and either
			// of them blank, execution stops with 6003.
			throw new ConnectorException("loopingConnector", "6003", "Mandatory request parameter loop_count or dependant_tag/dependant_value not found in the request");
		}

	   	// Because maxLoopCount defaults to 0, a positive client count passes only when
	   	// max_loop_count_from_client is configured at least that high; e.g. max 5 with request
	   	// loop_count 8 gives 6006.
	   	if(allowLoopCount && loopCount > maxLoopCount) {
	   	    throw new ConnectorException("loopingConnector", "6006", "Loop count in request is greater than the maximum allowed loop count");
	   	}

    	Iterator<String> itr = request.getParameterNames();

		ArrayList<Result> res = new ArrayList<>();
    	String reqParam = null;
        String[] paramBuff = null;
        String paramName = "";
        HashMap<String, Object> reqParamsMap = new HashMap<String, Object>();

		// Parse the request to get the input params
    	while(itr.hasNext()) {
    		paramName = itr.next();
	    	// Control parameters are kept out of the per-iteration inputs.
	    	if(!LOOP_SEPARATOR.equals(paramName) && !LOOP_COUNT.equals(paramName) && !DEPENDANT_TAG.equals(paramName) && !DEPENDANT_VALUE.equals(paramName) && !DEPENDENT_TAG.equals(paramName) && !DEPENDENT_VALUE.equals(paramName)) {
	    		reqParam = request.getParameter(paramName);
	            // StringUtils.split treats each character of the separator as a delimiter and
	            // drops empty tokens: "a,,b" with "," gives ["a","b"]; a null parameter value
	            // yields null, which the runners later skip.
	            paramBuff = StringUtils.split(reqParam, separator);
	            reqParamsMap.put(paramName, paramBuff);
	    	}
    	}
    	
        // The pre-processor can edit reqParamsMap and can return false to skip looping; res then
        // stays empty, and unifyLoopResults reports opstatus 0 with an empty dataset.
        boolean executeService = PreProcessUtils.execute(map_, reqParamsMap, request, response, result);
        
		// Control values that appear here can only come from the pre-processor, since the request
		// loop excluded them. Only plain String values are taken, and they are removed so they are
		// not fed to iterations.
		str = reqParamsMap.get(DEPENDANT_TAG) instanceof String
				? (String) reqParamsMap.remove(DEPENDANT_TAG)
				: null;
		if(StringUtils.isBlank(str)) {
			str = reqParamsMap.get(DEPENDENT_TAG) instanceof String
					? (String) reqParamsMap.remove(DEPENDENT_TAG)
					: null;
		}
		if((str != null) && (str.length() != 0)) {
            dependant_tag = str;
            logger.debug("Obtained the dependant_tag from input map: " + dependant_tag);
		}
		
		str = reqParamsMap.get(DEPENDANT_VALUE) instanceof String
				? (String) reqParamsMap.remove(DEPENDANT_VALUE)
				: null;
		if(StringUtils.isBlank(str)) {
			str = reqParamsMap.get(DEPENDENT_VALUE) instanceof String
					? (String) reqParamsMap.remove(DEPENDENT_VALUE)
					: null;
		}
		if((dependant_tag != null) && (dependant_tag.length() != 0) && (str != null) && (str.length() != 0)) {
            dependant_value = str;
            logger.debug("Obtained the dependant_value from input map : " + dependant_value);
		}

		// Any object under loop_count is turned into text and parsed; this override applies
		// whatever allowLoopCount is and comes after the max check.
		str = reqParamsMap.get(LOOP_COUNT) != null ? String.valueOf(reqParamsMap.remove(LOOP_COUNT)) : null;
        try {
            if ((str != null) && (str.length() != 0)) {
                loopCount = Integer.parseInt(str);
                logger.debug("Obtained the loop_count from input map : " + loopCount);
            }
        } catch (Exception e) {
            logger.error("Error parsing the loop_count found in the input map.", e);
        }

		logger.debug(" AppID: "+appID+" Looping Service ID : "+service.getId());
		logger.debug("Looping Connector exec_type = "+execType);
		logger.debug("Looping Connector loop_count = "+loopCount);
		logger.debug("Looping Connector loop_separator = "+separator);
		logger.debug("Looping Connector dependent tag = "+dependant_tag);
		logger.debug("Looping Connector dependent value = "+dependant_value);

		long startTime = System.currentTimeMillis();
        if(executeService) {
            // Only the exact text "Concurrent" selects the thread pool; any other exec_type runs
            // sequentially. The concurrent path ignores the dependent tag and value.
            if("Concurrent".equals(execType)) {
                res = ConcurrentServiceCall(loopCount, reqParamsMap, request, response, srvc);
            } else {
                res = SequentialServiceCall(loopCount, dependant_tag, dependant_value, reqParamsMap, request, response, srvc);
            }
        }
		long endTime = System.currentTimeMillis();
		long totalServiceTime = 0l;
		/* Logs
		 * Service Time - time obtained from Original Request
		 * For Sequential cases - It is taken by adding obtained service times
		 * For concurrent cases - It is taken from Max time obtained from service times.
		 */
		if(request.getOriginalRequest() != null) {
			// Per-service times are read from the servlet request's "serviceTimesTable" attribute
			// under "<serviceId>_serviceTimeInMillis" as a comma-separated list.
			HttpServletRequest originalRequest = (HttpServletRequest)request.getOriginalRequest();
			Hashtable<String,String> serviceTimesTable = (Hashtable<String, String>) originalRequest.getAttribute("serviceTimesTable");
			String serviceTime = null;
			if(serviceTimesTable != null) {
				serviceTime = (String)serviceTimesTable.get(service.getId()+"_"+"serviceTimeInMillis");
			}
			logger.info("LoopingConnector|"+service.getId()+"|"+execType+"|Service Times Table=="+serviceTimesTable);
			// Example: "120,80,200" gives 200 for concurrent (the longest run) and 400 for
			// sequential (the sum); entries that StringUtils.isNumeric rejects, such as "-5", are
			// logged and skipped.
			if(serviceTime!=null && StringUtils.isNotBlank(serviceTime)) {
				String[] serviceTimes = serviceTime.split(",");
				long sTime;
				for (String s : serviceTimes) {
					if (StringUtils.isNumeric(s)) {
						sTime = Long.parseLong(s);
						if("Concurrent".equals(execType)) {
							if (sTime > totalServiceTime) {
								totalServiceTime = sTime;
							}
						}else {
							totalServiceTime += sTime;
						}
					}else {
						logger.error("LoopingConnector|"+service.getId()+"|Service Time["+s+"] is Not a Number");
					}
				}
			}
		}
		//Generic log in case we didn't get single value from Service Times table.
		if(totalServiceTime == 0l) {
			totalServiceTime = (endTime - startTime);
		}
		MiddlewareUtils.updateServiceTimeToRequest(request,totalServiceTime,service.getId());
		KonyAppFactory.getLogService().logService(request, "com.solvavo.middleware.connectors.LoopingConnector", ""+(System.currentTimeMillis()-startTime));
		logger.debug("-----------------------END<Total Time:"+(endTime - startTime)+", Total Service Time:"+totalServiceTime+">END----------------------");
		// unifyLoopResults always returns a new Result, so post-processing runs even when no
		// iteration ran.
		result = unifyLoopResults(res);

		if(result!=null){
			result =PostProcessUtils.execute(map_,result,request,response);
		}
        return result;
	}

	/**
	 * Inner (non-static) callable so it can reach the outer svcDelegate through invokeService;
	 * setServiceExecInfo must be called before call, or the fields stay null.
	 */
	public class ServiceTask implements Callable<Result> {
		private Service srvc = null;
		private DataControllerRequest request = null;
		private DataControllerResponse response = null;
		private Stack<String> ndcStack = null;

		public void setServiceExecInfo(Service s, DataControllerRequest req, DataControllerResponse res, Stack<String> ndcStack) {
			this.srvc = s;
			this.request = req;
			this.response  = res;
			this.ndcStack = ndcStack;
		}

		@Override
		public Result call(){
			//Inherit nest contexts from parent thread
			NDC.inherit(ndcStack);

			Result result = null;
			try {
				//Execute the looped service
				result = invokeService(srvc, request, response);
			} catch (ConnectorException e) {
				//Capture the exception object for CSR log and populate existing EMF result object
				String csrID = CSRIssueLogger.generateCSRID();
				result = LoopingConnectorHandler.prepareResultOnExceptionForOrchestrationService(request, e);
				Session session = request.getSession(false);
				CSRIssueLogger.logCSRIssue(csrID, e.getErrorCode(), (session != null) ? session.getId() : null,
						Calendar.getInstance().getTime(), e.getMessage());
				MiddlewareUtils.maskTrace(e.getMessage(), e);
			}
			return result;
		}
	}

	/**
	 * Each non-null result is wrapped in a record with ID "LoopRecord" that carries its datasets,
	 * records and params, and the records are passed to one dataset with ID "LoopDataset". A
	 * result counts as successful only if it has an opstatus param of exactly "0". Null entries
	 * still count toward results.size(), so they count as failures. Example: three results, two
	 * with opstatus 0, gives 2 < 3, so a failed opstatus is added.
	 */
	private Result unifyLoopResults(ArrayList<Result> results) {
		Result finalResult = new Result();
		
		logger.debug("Total no. of results : "+ results.size());
		Result result = null;
        //To generate temp dataset name
        Dataset dset = new Dataset();
        dset.setId("LoopDataset");
        int successfulServices =0;
        for(int i=0;i< results.size();i++) {
            result = (Result)results.get(i); 
            if(result != null) {
                ArrayList<Param> paramList = result.getParamList();
                ArrayList<Record> recordList = result.getRecords();
                ArrayList<Dataset> dataList = result.getDataSets();
                
                //To generate temp record name
                Record record = new Record();
                record.setID("LoopRecord");
                
                if(dataList != null) {
                    record.setDatasets(dataList);
                }

                if(recordList != null) {
                    record.setRecords(recordList);
				}
                
                if(paramList != null) {
                    record.setParams(paramList);
                }

                for(int j=0; paramList != null && j<paramList.size(); j++) { 
                	Param sparam = paramList.get(j);
                	if("opstatus".equals(sparam.getName()) && "0".equals(sparam.getValue())){
                		successfulServices++;
                	}
                }
                dset.setRecord(record);
            }
        }
        if(successfulServices < results.size()){
        	LoopingConnectorHandler.addFailedopstatusForLoopingService(finalResult);
        }else {
        	finalResult.setParam(new Param("opstatus", "0", "int"));
        }
        finalResult.setDataSet(dset);
		return finalResult;
	}
	
    /**
     * Other processor types are ignored and leave svcDelegate unchanged.
     */
    public void setCallingProcessor(Processor processor) {
        if (processor instanceof ServiceDelegate) {
            this.svcDelegate = (ServiceDelegate)processor;
    	}
    }   
    
	/**
	 * Builds one ServiceTask per iteration and runs them all on a pool; a loopCount of 0 creates
	 * no tasks and returns an empty list.
	 */
	private ArrayList<Result> ConcurrentServiceCall(int loopCount,
			HashMap<String, Object> reqParamsMap,
			DataControllerRequest request,
			DataControllerResponse response,
			Service srvc) throws ConnectorException
	{
		ArrayList<Result> res = new ArrayList<Result>();

		/*
		 *  check for invalid loop count for execution type concurrent
		 */
		if(loopCount < 0 ) {
			throw new ConnectorException ("loopingConnector", "6004", "Invalid loop count while execution type is concurrent");
		}

		int i = 0;
		ArrayList<ServiceTask> stasks = new ArrayList<ServiceTask>();
		Iterator<String> itr = null;
		DataControllerRequest loopRequest = null;
		for(i=0; i< loopCount;i++) {
			/*
			 * Split the input params and frame them for this iteration.
			 */
			 loopRequest = (DataControllerRequest) request.clone();
			
			 itr = reqParamsMap.keySet().iterator();
	        if(itr != null) {
	            String key = "";
	            String[] val = null;
	            while(itr.hasNext()) {
	                key = itr.next();
	                // Values that are not arrays, such as a null split result or a String put in
	                // by the pre-processor, get no per-iteration value here.
	                if(!(reqParamsMap.get(key) instanceof String[])) {
	                	continue;
	                }
	                
	                val = (String[])reqParamsMap.get(key);
	                // Example: val ["a","b"] with loopCount 3 gives "a", "b", then "b" again; an
	                // empty array gives "".
	                if(val.length > i) {
	                	loopRequest.addRequestParam_(key, val[i]);
	                } else {
	                    if(val.length == 0) {
	                    	loopRequest.addRequestParam_(key, "");
	                    } else {
	                        int size = val.length;
	                        // Fewer values than iterations: reuse the last one
	                        loopRequest.addRequestParam_(key, val[size-1]);
	                    }
	                }
	            }
	        }
	        
	        ServiceTask stask = new ServiceTask();
	        // Each task gets its own response clone, and the NDC stack is cloned on this thread so
	        // the worker can inherit it.
	        stask.setServiceExecInfo(srvc, loopRequest, response.clone(), NDC.cloneStack());
	        stasks.add(stask);
	        stask = null;
	        	
			if(isDebug) {
				logger.debug("Adding the service to the stasks for iteration :" + i);
				LoopingConnectorHandler.logRequestParamsOfService(loopRequest, i, logger);
			}
		}

		// Invoke the service
		if(stasks.size() > 0) {
				// The pool is sized from the task count, with 10 passed as the second argument to
				// ServiceThreadPooler.
				ServiceThreadPooler stp = new ServiceThreadPooler(stasks.size(),10);
				try {
					// runTasks is expected to add each task's result to res; any failure there
					// aborts the whole loop with 6005.
					stp.runTasks(stasks, res);
				} catch (Exception e) {
					MiddlewareUtils.maskTrace("Unable to execute the services parallely", e);
					throw new ConnectorException ("loopingConnector", "6005", "Unable to execute services parallely.", e);
				}
				finally {
					// shutDown is in finally so the pool is released on success and on failure
					// alike.
					if(stp != null) {
						stp.shutDown();
					}
					stp = null;
				}
		}

		return res;
	}
	
	/**
	 * Runs iterations one at a time on the calling thread, sharing the one response object, and
	 * can stop early on the dependent tag and value.
	 */
	private ArrayList<Result> SequentialServiceCall(int loopCount, String dependant_tag, String dependant_value,
            HashMap<String, Object> reqParamsMap,DataControllerRequest request,DataControllerResponse response,Service srvc) throws ConnectorException
	{
		ArrayList<Result> res = new ArrayList<Result>();
		int i=0;
		Iterator<String> itr = null;
		Result result = null;
		DataControllerRequest loopRequest = null;
		/*
		 * To execute service sequentially
		 */
		for(i=0; loopCount < 0 || i< loopCount;i++) {
			logger.debug("-----------------------START<LOOP COUNT: "+i+">START----------------------");
			loopRequest = (DataControllerRequest) request.clone();
	        
			itr = reqParamsMap.keySet().iterator();
			if(itr != null) {
			    String key = "";
			    String[] val = null;
			    while(itr.hasNext()) {
			        key = itr.next();
			        if(!(reqParamsMap.get(key) instanceof String[])) {
			        	continue;
			        }

			        val = (String[])reqParamsMap.get(key);
			        if(val.length > i) {
			        	loopRequest.addRequestParam_(key, val[i]);
			        } else {
			            if(val.length == 0) {
			                loopRequest.addRequestParam_(key, "");
			            } else {
		                   int size = val.length;
		                   // Fewer values than iterations: reuse the last one
		                   loopRequest.addRequestParam_(key, val[size-1]);
			            }
			        }
			    }
			}
            		
			//logging request details
			if(isDebug) {
				logger.debug("Executing the service in iteration :" + i);
				LoopingConnectorHandler.logRequestParamsOfService(loopRequest, i, logger);
			}
        	
			try {
				// Calls the delegate directly rather than through invokeService, so every
				// exception type is handled below.
				result =  svcDelegate.execute(srvc,loopRequest,response);
			} catch (Exception e) {
				// A processor may leave a partial result under "ResultOnException". An HTTP 429
				// instead becomes a new result with errmsg and httpStatusCode, and the loop
				// continues.
				result = (Result) loopRequest.getAttribute("ResultOnException");
				//HTTP 429: report the error in the result instead of failing
				if(e instanceof ProcessorException && ((ProcessorException)e).getHttpStatusCode() == 429){
					result = new Result();
					ProcessorException pe = (ProcessorException)e;
					result.setParam(new Param("errmsg", pe.getMessage(), STRING_CONST));
					result.setParam(new Param("httpStatusCode", pe.getHttpStatusCode()+"", INT_CONST));
				} else if(result == null) {
					logger.error("Unable to instantiate the connector class ");
					// throws exception to terminate looping kind of service execution.
					throw new ConnectorException ("loopingConnector", "6004", "Unable to instantiate the connector class", e);
				}

                // Cleared so a later iteration on the same request cannot pick up this stale
                // result.
                loopRequest.setAttribute("ResultOnException", null); // If exception occured we dont need Result object 
			}

			if(result != null) {
				logger.debug("Adding the result to the arraylist of results for iteration :" + i);
				res.add(result);
			}

			/*
			 * Check for termination conditions based on the dependant tag and value
			 */
			boolean mDependantCheck = true;
			if(result != null) {
				if(!StringUtils.isBlank(dependant_tag)) {
					mDependantCheck = true;
					Param resParam = result.findParam(dependant_tag);
					if(dependant_value == null || resParam == null || !dependant_value.equals(resParam.getValue()))
						mDependantCheck = false;
				} else {
					mDependantCheck = false;
				}
			}
			
			// A null result leaves mDependantCheck true but never breaks, so the loop goes on.
			if(result != null && mDependantCheck) {
				logger.debug("Breaking from the loop as dependant_tag :" + dependant_tag + " and dependant_value " + dependant_value + " have matched.");
				break;
			}
			// Reset so the next iteration's checks never see this result.
			result = null;
		}

		return res;
	}
	
	// invoke service with the provided Look up service delegate
    private Result invokeService(Service srvc, DataControllerRequest request, DataControllerResponse response) throws ConnectorException {
        Result res = null;
        try {
        	long startTime = System.currentTimeMillis();
        	logger.debug("-----------------------START<Executing Service of Type:"+srvc.getServiceType()+" with ID:"+srvc.getId()+">START----------------------");
            res =  svcDelegate.execute(srvc,request,response);
            logger.debug("-----------------------END<Executing Service of Type:"+srvc.getServiceType()+" with ID:"+srvc.getId()+"  Time Taken:"+(System.currentTimeMillis()-startTime)+">END----------------------");
        } catch (ProcessorException pe) {
            MiddlewareUtils.maskTrace("1582 - Service delegate execute failed", pe);
            throw new ConnectorException ("LoopingConnector", pe.getErrorCode() , pe.getMessage(), pe);
        }

        return res;
    }

    /**
     * Both "dependant" and "dependent" spellings are accepted as names for the stop condition, in
     * config, in the request and in the input map.
     */
    private static final String DEPENDANT_TAG = "dependant_tag";
    private static final String DEPENDANT_VALUE = "dependant_value";
    private static final String DEPENDENT_TAG = "dependent_tag";
    private static final String DEPENDENT_VALUE = "dependent_value";
    private static final String EXEC_TYPE = "exec_type";
    private static final String LOOP_COUNT = "loop_count";
    private static final String LOOP_SEPARATOR = "loop_separator";
    private static final String SERVICE = "service";
    private static final String ALLOW_LOOP_COUNT_FROM_CLIENT = "allow_loop_count_from_client";
    private static final String MAX_LOOP_COUNT_FROM_CLIENT = "max_loop_count_from_client"; 
    private static final String INT_CONST = "int";
    private static final String HTTP_STATUS_CODE = "httpStatusCode";
    private static final String STRING_CONST = "string";
    private static final String ERR_MSG = "errmsg";
    private static final Logger logger = Logger.getLogger(LoopingConnector.class);
    /**
     * Read once when the class loads, so later log-level changes do not switch the per-iteration
     * parameter logging on or off.
     */
    private static final boolean isDebug = logger.isDebugEnabled();
}
