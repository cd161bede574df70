/*
 * Runs a list of child services configured on a composite service, either one after another or in
 * parallel, and folds their results into one Result that then goes through post processing.
 * execute reads the composite's config to collect the child services, the execution type, the
 * unique keys and the remaining params. In sequential mode each child sees the params, datasets
 * and records of earlier results copied onto the shared request; otherwise each child runs as a
 * ServiceTask on a cloned request and response. Child timings are summed or maxed into a total,
 * and unifyResults merges everything, optionally collapsing records that share unique key values.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.common.CSRIssueLogger;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.utility.CompositeConnectorHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.convertions.ResultToJSON;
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
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class CompositeConnector implements Connector {
	
	private static final Logger LOGGER = Logger.getLogger(CompositeConnector.class);

	private static final String INT_CONST = "int";

	private static final String OPSTATUS = "opstatus";

	private static final String ERRMSG = "errmsg";
	
	/**
	 * Set only by setCallingProcessor when the processor is a ServiceDelegate; execute and
	 * invokeService call it directly, so it must be set before execute runs.
	 */
	private ServiceDelegate svcDelegate = null;

	/**
	 * Returns the unified, post-processed result. A failed child lookup or a failure of the thread
	 * pool raises ConnectorException, while a failing child in sequential mode is recorded in its
	 * own result and the remaining children still run.
	 */
	@Override
	public Result execute(final Service service, final DataControllerRequest request, 
			final DataControllerResponse response) throws ConnectorInitializationException, ConnectorException {

		LOGGER.debug("Composite Execute Service Called");

		ArrayList<Service> services = new ArrayList<Service>();
		
		// The composite's app id is the default for child entries that carry no appid of their
		// own.
		String appID = MiddlewareUtils.getServiceMetadata(service).getAppId();
		
		//only logs when no session exists; no session is created here
        Session session = request.getSession(false);
        // The session is only checked for logging here; nothing else in this method uses it.
        if(session == null){
	        LOGGER.debug("Very rare scenario. Did not find an exisitng session when in composite connector for service " + service.getId());
        }
        
		// Collects every config param other than service, exec_type and unique_keys; it is handed
		// to PostProcessUtils at the end.
		HashMap<String, String> map_ = new HashMap<>();
		// Only the exact, case-sensitive value "Sequential" selects the sequential branch; any
		// other exec_type value runs the children in parallel.
		String execType = "Sequential";
		// Stays empty unless configured, in which case unifyResults appends records without
		// collapsing.
		String uniqueKeys = "";

		ArrayList<ConfigParam> cparams = service.getServiceConfig().getServiceConfig();
		if (cparams != null) {
			int sz = cparams.size();
			for (int i = 0; i < sz; i++) {
				ConfigParam param = cparams.get(i);
				if ("service".equals(param.getName())) {
					String serviceID = param.getValue();
					// Child app id and version fall back independently: the composite's app id,
					// then the runtime version of whichever app id was chosen.
					String inlineAppId = StringUtils.isNotBlank(param.getAppid()) ? param.getAppid() : appID;
					String version = param.getApiVersion();
					version = StringUtils.isNotBlank(version) ? version : MiddlewareUtils.getRuntimeVersion(inlineAppId);
					try {
						// The order of the services list follows the order of the config entries,
						// which is also the run order in sequential mode.
						Service srvc = svcDelegate.lookupService(inlineAppId, serviceID, version);
						services.add(srvc);
					} catch (ProcessorException ex) {
						MiddlewareUtils.maskTrace("Not able to lookup service with svcID:" + serviceID, ex);
						// One lookup failure aborts the whole composite before any child has run.
						throw new ConnectorException("compsoitConnector", "1582", "Not able to lookup service " + serviceID, ex);
					}
				} else if ("exec_type".equals(param.getName())) {
					execType = param.getValue();
				} else if ("unique_keys".equals(param.getName())) {
					uniqueKeys = param.getValue();
				}else {
					map_.put(param.getName(), param.getValue());
				}
			}
		}
		LOGGER.debug("execution Type : " + execType + " AppID: " + appID + " Composite Service ID : " + service.getId());

		ArrayList<Result> results = new ArrayList<>();

		long startTime = System.currentTimeMillis();
		LOGGER.debug("-----------------------START<Execution Type:" + execType + ">START----------------------");
		if ("Sequential".equals(execType)) {
			for (int i = 0; i < services.size(); i++) {
				// Pre-created so the catch branch has a Result to write opstatus and errmsg into
				// when no ResultOnException attribute was left.
				Result res = new Result();
				Service srvc = services.get(i);
				LOGGER.debug("Service of Type:" + srvc.getServiceType() + " with ID:" + srvc.getId());
				// All earlier results are applied again for every child, not just the latest one,
				// so the third child receives the outputs of both the first and the second.
				for (Result result : results) {
					if (result != null) {
						if (result.getParamList() != null && result.getParamList().size() > 0) {
							CompositeConnectorHandler.ParamstoRequestParam(result.getParamList(), request);
						}
						if (result.getDataSets() != null && result.getDataSets().size() > 0) {
							CompositeConnectorHandler.DatasettoRequestParam(result.getDataSets(), request);
						}
 						if (result.getRecords() != null && result.getRecords().size() > 0) {
							CompositeConnectorHandler.RecordstoRequestParam(result.getRecords(), request);
						}
					}
				}
				
				try{
					res = invokeService(srvc, request, response);				
				}catch(ConnectorException ce){
					// A partial result left in the ResultOnException attribute is taken over and
					// the attribute cleared, so a later child's failure cannot pick up this one.
					if(request.getAttribute("ResultOnException") != null){
						res = (Result) request.getAttribute("ResultOnException");
						request.setAttribute("ResultOnException", null);
					}
					LOGGER.error("Unable to execute the service " + srvc.getId() + " due to previous errors.");
					// The exception's error code becomes opstatus, so unifyResults counts this
					// child as unsuccessful unless that code is "0".
					res.setParam(new Param(OPSTATUS, ce.getErrorCode(), INT_CONST));
					res.setParam(new Param(ERRMSG, ce.getMessage(), "string"));
				}
				res = setMiddlewareStatusCodes(res, srvc, execType);
				results.add(res);
			}
		} else {
			ArrayList<ServiceTask> servicTasks = new ArrayList<>();
			for (int i = 0; i < services.size(); i++) {
				ServiceTask stask = new ServiceTask();
				Service srvc = services.get(i);
				LOGGER.debug("Service of Type: " + srvc.getServiceType() + " with ID:" + srvc.getId());

				//Parallel Execution
				stask.setServiceExecInfo(srvc, request.clone(), response.clone(), NDC.cloneStack(), execType);
				servicTasks.add(stask);
			}
			LOGGER.debug("Total no. of services : " + servicTasks.size());
			if (servicTasks.size() > 0) {
				ServiceThreadPooler stp = new ServiceThreadPooler(servicTasks.size(), 5);
				try {
					// runTasks fills the shared results list that unifyResults reads later.
					stp.runTasks(servicTasks, results);
				} catch (Exception ex) {
					LOGGER.error("Not able to execute service parallely", ex);
					// The elapsed time is still recorded on the request before the failure is
					// rethrown.
					long serviceTime = System.currentTimeMillis() - startTime;
					MiddlewareUtils.updateServiceTimeToRequest(request, serviceTime, service.getId());
					throw new ConnectorException("compsoitConnector", "1582", "Not able to execute service parallely for service "+service.getId(), ex);
				} finally {
					if (stp != null) {
						// Shut down in finally so the pool's threads are released on both success
						// and failure.
						stp.shutDown();
					}
        			stp = null;
				}
			}
		}

		long endTime = System.currentTimeMillis();

		HttpServletRequest originalReq = (HttpServletRequest) request.getOriginalRequest();
		// Timing is only aggregated when an original servlet request is present; otherwise no
		// service time is recorded for the composite.
		if (null != originalReq) {
			Hashtable<String, String> serviceTimesTable = (Hashtable<String, String>) originalReq.getAttribute("serviceTimesTable");
			long totalServiceTime = 0;
			LOGGER.info("CompositeConnector|" + service.getId() + "|" + execType + 
					"|Service Times Table==" + serviceTimesTable);
			for (final Service serv : services) {
				String serviceTime = null;
				if (null != serviceTimesTable) {
					// Entries are keyed "<childId>_serviceTimeInMillis", and a value may be
					// comma-separated, in which case only its first part is used.
					serviceTime = serviceTimesTable.get(serv.getId() + "_" + "serviceTimeInMillis");
				}
				LOGGER.debug("CompositeConnector|" + service.getId() +	"|Service Time for " + serv.getId() + " ==" + serviceTime);
				if (null != serviceTime) {
					String[] serviceTimes = serviceTime.split(",");
					// Example: child times 120 and 80 give 200 in sequential mode and 120 in
					// parallel mode. Non-numeric entries, including negative or decimal ones, are
					// skipped but still removed.
					if(StringUtils.isNumeric(serviceTimes[0])){
						Long sTime = Long.parseLong(serviceTimes[0]);
						if ("Sequential".equals(execType)) {
							totalServiceTime += sTime;
						} else {
							if (sTime > totalServiceTime) {
								totalServiceTime = sTime;
							}
						}
					}else{
						LOGGER.debug("CompositeConnector|" + service.getId() + "|Service Time is Not a Number");
					}
					serviceTimesTable.remove(serv.getId() + "_" + "serviceTimeInMillis");
				}
			}
			// If no child time was found, or all of them were zero, the wall-clock time of the
			// whole run is used instead.
			if (totalServiceTime == 0) {
				totalServiceTime = endTime - startTime;
			}
			MiddlewareUtils.updateServiceTimeToRequest(request, totalServiceTime, service.getId());
			KonyAppFactory.getLogService().logService(request, CompositeConnector.class.getName(), ""+totalServiceTime);
			              
			LOGGER.debug("-----------------------END<Service:" + service.getId() + "; Execution Type:"+execType +
					"; Total Time:" + (endTime - startTime) + "; Service Time:" + totalServiceTime +
					">END----------------------");
		}

		Result finalResult = unifyResults(results, uniqueKeys);

		try{
			LOGGER.debug("Result from Composite Connector before Post Processor - "+ResultToJSON.debugConvert(finalResult));
		}catch(Exception e){
			LOGGER.error("error occured in composite connector", e);
		}
		if (finalResult != null){
			// Post processing receives the leftover config params gathered in map_.
			finalResult = PostProcessUtils.execute(map_, finalResult, request, response);
		}
		return finalResult;
	}

	/**
	 * Params are kept first-come by name, so the first result's opstatus and errmsg become the
	 * composite's own. Datasets with the same id, and nested records of top-level records with the
	 * same id, are merged by appending or by unique keys. Each non-null result must have non-null
	 * param, dataset and record lists.
	 */
	public Result unifyResults(ArrayList<Result> results, String uniqueKeys) {

		int successfulServices = 0;
		Result finalResult = new Result();
		LOGGER.debug("Total no. of results : " + results.size());
		Map<String, Map<String, Record>> dsRecordMap = new HashMap<String, Map<String, Record>>();
		Map<String, Map<String, Record>> recordsMap = new HashMap<String, Map<String, Record>>();
		ArrayList<String> ukeysList = null;
		if (StringUtils.isNotBlank(uniqueKeys)) {
			//sep key1,key2 -> collapse all recordsList having key1 & key2 same.
			ukeysList = new ArrayList<String>();
			// Example: "id, branch" becomes the keys ["id", "branch"], with surrounding spaces
			// trimmed.
			StringTokenizer st = new StringTokenizer(uniqueKeys, ",");
			while (st.hasMoreElements()) {
				ukeysList.add(st.nextToken().trim());
			}
		}
		for (int i = 0; i < results.size(); i++) {
			Result result = results.get(i);
			if (result != null) {
				ArrayList<Param> paramList = result.getParamList();
				ArrayList<Dataset> dataList = result.getDataSets();
				ArrayList<Record> recordsList = result.getRecords();
				Iterator<Param> itr = paramList.iterator();
				while (itr.hasNext()) {
					Param sparam = itr.next();
					Param existParam = finalResult.findParam(sparam.getName());
					if(existParam == null){
						finalResult.setParam(sparam);
					}
					// Counts the results whose opstatus is exactly "0"; failed children keep their
					// own values under the service-suffixed names.
					if (OPSTATUS.equals(sparam.getName()) && "0".equals(sparam.getValue())) {
						successfulServices++;
					}
				}
				Iterator<Dataset> itr1 = dataList.iterator();
				while (itr1.hasNext()) {
					Dataset sDataset = itr1.next();
					Dataset existDataset = finalResult.findDataset(sDataset.getId());
					if(existDataset == null){
						finalResult.setDataSet(sDataset);
						if (ukeysList != null && !ukeysList.isEmpty()) {
							// The key map is built only when a dataset id is first seen, from that
							// dataset's records, and later datasets with the same id merge against
							// it.
							dsRecordMap.put(sDataset.getId(), prepareRecordMap(sDataset.getRecords(), ukeysList));
						}
					}else{
						if (ukeysList != null && !ukeysList.isEmpty()) {
							mergeRecordsByKeys(existDataset.getRecords(), sDataset.getRecords(),
									ukeysList, dsRecordMap.get(existDataset.getId()));
						} else {
							// Without unique keys, records are appended in result order and
							// duplicates are kept.
							existDataset.getRecords().addAll(sDataset.getRecords());
						}
					}
				}

				// As with datasets, the key map for a record id is built from the nested records
				// of the first record with that id; later records with that id merge against it.

				Iterator<Record> itr2 = recordsList.iterator();
				while (itr2.hasNext()) {
					Record srecord = itr2.next();
					Record existRecord = finalResult.getRecordById(srecord.getId());
					if(existRecord == null){
						finalResult.setRecord(srecord);
						if (ukeysList != null && !ukeysList.isEmpty()) {
							recordsMap.put(srecord.getId(), prepareRecordMap(srecord.getRecords(), ukeysList));
						}
					}else{
						if (ukeysList != null && !ukeysList.isEmpty()) {
							mergeRecordsByKeys(existRecord.getRecords(), srecord.getRecords(), ukeysList,
									recordsMap.get(existRecord.getId()));
						} else {
							existRecord.getRecords().addAll(srecord.getRecords());
						}
					}
				}

			}
		}

		// Example: with 3 results of which 2 have opstatus "0", 2 < 3, so a failed opstatus is
		// added. Null entries still count toward the size and therefore as failures.
		if (successfulServices < results.size()) {
			CompositeConnectorHandler.addFailedopstatusForCompositeService(finalResult);
		}

		return finalResult;

	}
	
	/**
	 * If two records produce the same hash, the later one replaces the earlier one in the map,
	 * while both stay in the record list.
	 */
	private Map<String, Record> prepareRecordMap(ArrayList<Record> resultRecords, ArrayList<String> ukeysList) {
		Map<String, Record> recordsMap = new HashMap<String, Record>();
		for (Record existRecord : resultRecords) {
			recordsMap.put(getRecordHash(existRecord, ukeysList), existRecord);
		}
		return recordsMap;
	}

	/**
	 * Example: keys [id, type] on a record with id=7 and type=A give "id#7|type#A". The separator
	 * is added only once something has been written, and every key must exist as a param on the
	 * record.
	 */
	private String getRecordHash(Record record, ArrayList<String> ukeysList) {
		StringBuilder sb = new StringBuilder();
		for (String key : ukeysList) {
			if(!sb.toString().isEmpty()){
				sb.append("|");
			}
			sb.append(key+"#"+record.getParam(key).getValue());
		}
		return sb.toString();
	}

	private void mergeRecordsByKeys(ArrayList<Record> resultRecords, ArrayList<Record> records,
			ArrayList<String> ukeysList, Map<String, Record> recordMap) {
		for (Record record : records) {
			// A match is merged into the existing record through
			// CompositeConnectorHandler.mergeRecords; a non-match is appended and registered, so
			// later records with the same key values merge into it.
			Record existRecord = recordMap.get(getRecordHash(record, ukeysList));
			if(existRecord != null){
				//merge
				CompositeConnectorHandler.mergeRecords(existRecord, record);
			}else{
				recordMap.put(getRecordHash(record, ukeysList), record);
				resultRecords.add(record);
			}

		}
	}

	/**
	 * Used by both the sequential loop and ServiceTask.call; a ProcessorException is rewrapped
	 * keeping its error code and message, and the stack trace is logged only when trace masking is
	 * off.
	 */
	private Result invokeService(Service service, final DataControllerRequest request, final DataControllerResponse response)
					throws ConnectorException{
			Result res = null;
			try{
				long startTime = System.currentTimeMillis();
				LOGGER.debug("-----------------------START<Executing Service of Type:" + service.getServiceType() + " with ID:"
					+ service.getId() + ">START----------------------");
				res = svcDelegate.execute(service, request, response);
				LOGGER.debug("-----------------------END<Executing Service of Type:" + service.getServiceType() + " with ID:"
					+ service.getId() + "  Time Taken:" + (System.currentTimeMillis() - startTime) +
					">END----------------------");
				return res;
			} catch (ProcessorException pe) {
				
				if(!MiddlewareValidationListener.isMaskTrace()){
					LOGGER.error("1582 - Service delegate execute failed",pe);
				}else{
					LOGGER.error("1582 - Service delegate execute failed");
				}
				throw new ConnectorException("compositeConnector", pe.getErrorCode(), pe.getMessage(), pe);
			}
	}

	@Override
	public void setCallingProcessor(Processor processor) {
		if (processor instanceof ServiceDelegate) {
			svcDelegate = (ServiceDelegate) processor;
		}
	}

	/**
	 * An inner class, so call uses the outer svcDelegate, invokeService and
	 * setMiddlewareStatusCodes; setServiceExecInfo must be called before call runs.
	 */
	public class ServiceTask implements Callable<Result>
	{
		
		private Service srvc = null;
		
		private DataControllerRequest request = null;
		
		private DataControllerResponse response = null;
		
		private Stack<String> ndcStack = null;
		
		private String execType = null;
		
		public void setServiceExecInfo(Service service, DataControllerRequest request, DataControllerResponse response, Stack<String> ndcStack, String execType)
		{
			this.srvc = service;
			this.request = request;
			this.response = response;
			this.ndcStack = ndcStack;
			this.execType = execType;
		}
		
		@Override
		public Result call() 
		{
				// Gives the pool thread the caller's cloned logging context before the service
				// runs.
				NDC.inherit(ndcStack);
			Result result = null;
			try {
				result = invokeService(srvc, request, response);
			}catch(ConnectorException ex){
				// Unlike the sequential loop, a failure here becomes a prepared error result
				// logged under a new CSR id, and it is not rethrown, so the other tasks are
				// unaffected.
				String csrID = CSRIssueLogger.generateCSRID();
				result = CompositeConnectorHandler.prepareResultOnExceptionForOrchestrationService(request, ex);
				Session session = request.getSession(false);
				CSRIssueLogger.logCSRIssue(csrID, ex.getErrorCode(), session != null ? session.getId() : null, Calendar.getInstance().getTime(), ex.getMessage());
				MiddlewareUtils.maskTrace(ex.getMessage(), ex);
			}
	
			result = setMiddlewareStatusCodes(result, srvc, execType);
			return result;
		}
		
	}//inner class ends
	
	/**
	 * Middleware opstatus, errmsg, faultcode would be set to service specific param
	 * @param result
	 * @param service
	 */
	private Result setMiddlewareStatusCodes(Result result, Service service, String execType) {
		// Example: service id "getAcct" with opstatus 0 adds opstatus_getAcct=0 next to opstatus,
		// so each child's status survives the first-wins merge in unifyResults.
		Param opstatus = result.findParam(OPSTATUS);
		if (opstatus != null) {
			Param newOpstatus = new Param(OPSTATUS + "_" + service.getId(),
					opstatus.getValue(), INT_CONST);
			result.setParam(newOpstatus);
		}

		Param errmsg = result.findParam(ERRMSG);
		if (errmsg != null) {
			Param newErrmsg = new Param(ERRMSG + "_" + service.getId(),
					errmsg.getValue(), "string");
			result.setParam(newErrmsg);
		}
		
		Param faultcode = result.findParam("faultcode");
		if (faultcode != null) {
			Param newErrmsg = new Param("faultcode" + "_" + service.getId(),
					faultcode.getValue(), "string");
			result.setParam(newErrmsg);
			// Unlike execute, this test ignores case; outside sequential mode the plain faultcode
			// is dropped and only the suffixed copy remains.
			if(!"Sequential".equalsIgnoreCase(execType)){
				result.removeParam(faultcode);
			}
		}
		
		return result;
	}

}
