/*
 * Runs a composite service: its config lists child services, which execute either one after
 * another or in parallel, and their results are merged into one Result. execute reads the config
 * and looks each child up in the request's app registry cache. In sequential runs, every earlier
 * child's params are fed into the shared request before the next call; in parallel runs, each
 * ServiceTask gets its own cloned request and response on a thread pool. Each child result is
 * tagged with per-service status params, then unifyResults merges params, datasets and records,
 * optionally combining nested rows that share the configured unique keys. setCallingProcessor must
 * supply the ServiceDelegate before execute, because every child call goes through it.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.CSRIssueLogger;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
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
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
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

public class CompositeConnector implements Connector
{
    private static final Logger logger = Logger.getLogger(CompositeConnector.class);
    /**
     * Read once when the class loads, so changing the log level later does not switch these debug
     * calls on or off.
     */
    private static final boolean isDebug=logger.isDebugEnabled();
    private static final String INT_CONST="int";
    private static final String OPSTATUS="opstatus";
    private static final String ERRMSG="errmsg";
    /**
     * Every child service is executed through this delegate; it stays null until
     * setCallingProcessor receives a ServiceDelegate.
     */
    private ServiceDelegate svcDelegate = null;
    @Override
    public Result execute(Service service, DataControllerRequest request, DataControllerResponse response) 
                                        throws ConnectorInitializationException, ConnectorException
    {
        if ( isDebug )
            MiddlewareUtils.logDebug(logger,"Composite Execute Service Called");
        ArrayList<Service> services = new ArrayList<Service>();
        String appID=request.getParameter("appID");
        Session session = request.getSession(false);
        if (session == null ) {
           MiddlewareUtils.logDebug(logger,"Very rare scenario. Did not find an exisitng session when in composite connector for service "+service.getId());
        }
        // Collects every config param that is not service, exec_type or unique_keys; these are
        // handed to PostProcessUtils after the merge.
        HashMap map_ = new HashMap();
        // Default when no exec_type is configured; only the exact string Sequential selects the
        // sequential branch, and any other value runs the children in parallel.
        String execType = "Sequential";
        // Empty means no key-based merging: duplicate dataset and record ids simply have their
        // nested rows appended.
        String uniqueKeys = "";
        ArrayList<ConfigParam> cparams=service.getServiceConfig().getServiceConfig();
        if(cparams!=null)
        {
           int sz=cparams.size();
           for(int i=0;i<sz;i++)
           {
             ConfigParam param=cparams.get(i);
             // Each service entry adds one child, in config order, which is also the sequential
             // execution order and the order results are merged in.
             if("service".equals(param.getName()))
             {
               String serviceID=param.getValue();
                 // A blank appid on the entry means the child belongs to the same app as the
                 // composite request.
                 String inlineAppId = StringUtils.isNotBlank(param.getAppid()) ? param.getAppid() : appID;
               try
               {
                  Service srvc= lookupService(request, inlineAppId, serviceID);
                  services.add(srvc);
               }
               catch(ProcessorException ex)
               {
                  MiddlewareUtils.maskTrace("Not able to lookup service with svcID:"+serviceID,ex);
                  // All children are looked up before any runs, so one unknown child aborts the
                  // whole composite with 1582 before any service executes.
                  throw new ConnectorException("compsoitConnector",
                                  "1582","Not able to lookup service "+serviceID,ex);
               }
             }
             else if ( "exec_type".equals(param.getName()) )
                 execType = param.getValue();
             else if ( "unique_keys".equals(param.getName()) )
                 uniqueKeys = param.getValue();
             else
                 map_.put(param.getName(), param.getValue());
           }
        }
        if ( isDebug )
            MiddlewareUtils.logDebug(logger,"execution Type : "+execType+" AppID: "+appID+" Composite Service ID : "+service.getId());
        
        ArrayList<Result> results=new ArrayList<Result>();
        long startTime = System.currentTimeMillis();
        if ( isDebug )
            MiddlewareUtils.logDebug(logger,"-----------------------START<Execution Type:"+execType+">START----------------------");        
        
        if ( "Sequential".equals(execType) )
        {    
            for ( int i=0;i<services.size();i++ )
            {
                Result res=new Result();
                Service srvc=services.get(i);
                if ( isDebug )
                    MiddlewareUtils.logDebug(logger, "Service of Type:"+srvc.getServiceType()+" with ID:"+srvc.getId());
                // We need to update the DataControllerRequest here with the input from previous sequential services.
                for ( Result result : results )
                {
                    // Every earlier result is re-applied before each call, so the third child sees
                    // params from the first and second, applied in that order, including their
                    // suffixed opstatus_ and errmsg_ params.
                    if ( result != null )
                    {
                        for ( Iterator itr = result.getParamList().iterator(); itr.hasNext(); )
                        {
                            Param param = (Param)itr.next();
                            request.addRequestParam_(param.getName(), param.getValue());
                        }
                        if ( result.getDataSets() != null && result.getDataSets().size() > 0 )
                        {
                            // Values nested in datasets and records are flattened into plain
                            // request params, so a later child can use fields from an earlier
                            // child's rows.
                            DatasettoRequestParam(result.getDataSets(), request);
                        }
                        if ( result.getRecords() != null && result.getRecords().size() > 0 )
                        {
                            RecordstoRequestParam(result.getRecords(), request);
                        }    
                    }
                }                    
                try
                {
                    res=invokeService(srvc,request,response);
                }
                catch(ConnectorException ce)
                {
                    // A failing service may leave a partial Result in this attribute; it is taken
                    // as the child's result and cleared so the next child does not pick it up.
                    if ( request.getAttribute("ResultOnException") != null )
                    {
                        res = (Result) request.getAttribute("ResultOnException");
                        request.setAttribute("ResultOnException", null);
                    }
                    MiddlewareUtils.logError(logger, "Unable to execute the service "+srvc.getId()+" due to previous errors.");
                    // If no partial result was left, res is still the empty Result created at the
                    // top of the loop, so it carries only these two error params.
                    res.setParam(new Param(OPSTATUS,ce.getErrorCode(),"int"));
                    res.setParam(new Param(ERRMSG,ce.getMessage(),"string"));
                }
                // Adds the per-service copies of the status params before the result joins the
                // list that later children and unifyResults read.
                res = setMiddlewareStatusCodes(res, srvc, execType); 
                results.add(res);
             }            
        }    
        else
        {
            ArrayList servicTasks=new ArrayList();
            for ( int i=0;i<services.size();i++ )
            {
                ServiceTask stask=new ServiceTask();
                Service srvc=services.get(i);
                if ( isDebug )
                    MiddlewareUtils.logDebug(logger,"Service of Type: "+srvc.getServiceType()+" with ID:"+srvc.getId());
                // Each task gets its own request and response clone, so parallel children do not
                // see each other's params, and the NDC stack is copied so their log lines keep the
                // caller's context.
                stask.setServiceExecInfo(srvc,request.clone(),response.clone(),NDC.cloneStack(), execType);  
                servicTasks.add(stask);
            }    
            if ( isDebug )
                MiddlewareUtils.logDebug(logger, "Total no. of services : "+servicTasks.size());
            if (servicTasks.size()>0)
            {
                // One pool is created per composite call, from the number of tasks, and shut down
                // in the finally block below.
                ServiceThreadPooler stp=new ServiceThreadPooler(servicTasks.size(),5);
                try
                {
                    // runTasks fills the same results list that the sequential branch fills, so
                    // unifyResults handles both modes alike.
                    stp.runTasks(servicTasks,results);
                }
                catch(Exception ex)
                {
                    MiddlewareUtils.logError(logger, "Not able to execute service parallely", ex);
                    // On failure, the elapsed wall-clock time is still recorded against the
                    // composite before the exception propagates.
                    long serviceTime = System.currentTimeMillis() - startTime; 
                    MiddlewareUtils.updateServiceTimeToRequest(request, serviceTime,service.getId());
                    throw new ConnectorException("compsoitConnector","1582","Not able to execute service parallely for service "+service.getId(),ex);
                }
                finally
                {
                    if(stp!=null)
                   {    
                        stp.shutDown();
                   }
                   stp=null;
                }    
            }    
        }
        long endTime = System.currentTimeMillis();
        HttpServletRequest originalReq = (HttpServletRequest)request.getOriginalRequest();
        // Service times are totalled and logged only when the original servlet request is
        // available; otherwise this accounting is skipped.
        if(originalReq!=null)
        {
            Hashtable<String,String> serviceTimesTable=(Hashtable<String,String>)originalReq.getAttribute("serviceTimesTable");
            long totalServiceTime=0;
            MiddlewareUtils.logInfo(logger,"CompositeConnector|"+service.getId()+"|"+execType+"|Service Times Table=="+serviceTimesTable);
            for(Service serv:services){
                // Each child's time is stored under "<serviceId>_serviceTimeInMillis" as
                // comma-separated text, of which only the first field is used.
                String serviceTime=serviceTimesTable!=null?serviceTimesTable.get(serv.getId()+"_"+"serviceTimeInMillis"):null;
                if ( isDebug )
                    MiddlewareUtils.logDebug(logger,"CompositeConnector|"+service.getId()+"|Service Time for "+serv.getId() + " =="+serviceTime);
                if(serviceTime!=null)
                {
                    String[] serviceTimes=serviceTime.split(",");
                    // isNumeric accepts only digits, so a value such as "-5" or "12.5" is skipped
                    // and does not add to the total.
                    if(StringUtils.isNumeric(serviceTimes[0]))
                    {
                        Long sTime=Long.parseLong(serviceTimes[0]);
                        
                        // Sequential children add up, while parallel children overlap, so the
                        // longest one is taken: child times 120 and 80 give 200 sequentially and
                        // 120 in parallel.
                        if( "Sequential".equals(execType) ) {
                            totalServiceTime+=sTime;
                        } else if ( sTime > totalServiceTime ) {
                            totalServiceTime = sTime;
                        }
                    }
                    else
                    {
                        if ( isDebug )
                        MiddlewareUtils.logDebug(logger,"CompositeConnector|"+service.getId()+"|Service Time is Not a Number");
                    }
                    // The child entries are removed once counted, so the table then holds the
                    // composite's own time rather than its children's.
                    serviceTimesTable.remove(serv.getId()+"_"+"serviceTimeInMillis");
                }
            }
            if ( totalServiceTime == 0 ) {
                // When no child reported a usable time, the composite falls back to its own
                // wall-clock duration.
                totalServiceTime = (endTime - startTime);
            }
            MiddlewareUtils.updateServiceTimeToRequest(request, totalServiceTime,service.getId());
            KonyAppFactory.getLogService().logService(request, "com.solvavo.middleware.connectors.CompositeConnector",totalServiceTime+"");
            if ( isDebug )
                MiddlewareUtils.logDebug(logger,"-----------------------END<Service:"+service.getId()+"; Execution Type:"+execType+"; Total Time:"+(endTime-startTime)+"; Service Time:"+totalServiceTime+">END----------------------");
        }

        // Merging runs after the timing block, so the merge itself is not part of the reported
        // service time.
        Result finalResult = unifyResults(results, uniqueKeys);
        if (isDebug)
        {
            // Any exception from the debug JSON conversion is swallowed, so debug logging never
            // changes the returned result.
            try
            {
                MiddlewareUtils.logDebug(logger, "Result from Composite Connector before Post Processor - " + ResultToJSON.debugConvert(finalResult));
            }
            catch (Exception e)
            {
            }
        }
        
        if(finalResult!=null)
            finalResult = PostProcessUtils.execute(map_, finalResult, request,response);
        
        return finalResult;
        
    }
    
    
    /**
     * Merges the child results in list order: for params and datasets, the first with a given name
     * or id is kept; later datasets and records with the same id add their nested rows to it. An
     * overall opstatus of 1582 is forced unless every result reported success.
     */
    private Result unifyResults(ArrayList results, String uniqueKeys)
    {
        // Counts each param named opstatus whose value is "0"; a null entry in results adds
        // nothing here but still counts in results.size(), so it marks the composite as failed.
        int successfulServices = 0;
        Result finalResult=new Result();
        if ( isDebug )
            MiddlewareUtils.logDebug(logger, "Total no. of results : "+results.size());       
        Map<String,Map<String,Record>> dsRecordMap=new HashMap<String,Map<String,Record>>();
        Map<String,Map<String,Record>> recordsMap=new HashMap<String,Map<String,Record>>();
        
        ArrayList<String> ukeysList = null;
        if (StringUtils.isNotBlank(uniqueKeys))
        {
            ukeysList = new ArrayList<String>();
            // Keys are comma-separated and trimmed, so "accountId, type" yields [accountId, type].
            StringTokenizer st = new StringTokenizer(uniqueKeys,",");
            while (st.hasMoreElements())
            {
                ukeysList.add(st.nextToken().trim());
            }
        }
        
        for (int i=0;i<results.size();i++) 
        {
            Result result = (Result)results.get(i);
            if (result!=null){
                ArrayList<Param> paramList=result.getParamList();
                ArrayList<Dataset> dataList=result.getDataSets();
                ArrayList<Record> recordsList=result.getRecords();
                Iterator<Param> itr=paramList.iterator();
                while (itr.hasNext()) {
                    Param sparam=itr.next();
                    Param existParam=finalResult.findParam(sparam.getName());
                    // The first child to return a param name wins; plain opstatus and errmsg
                    // therefore come from the first result, while the suffixed per-service copies
                    // stay distinct for each child.
                    if (existParam==null) {
                        finalResult.getParamList().add(sparam);
                    }
                    if ( OPSTATUS.equals(sparam.getName()) && "0".equals(sparam.getValue()) )
                        ++successfulServices;
                }
                Iterator<Dataset> itr1=dataList.iterator();
                while (itr1.hasNext()) {
                    Dataset sDataset=itr1.next();
                    Dataset existDataset=finalResult.findDataset(sDataset.getId());
                    if (existDataset==null)
                    {
                        // The first child's Dataset object itself becomes part of the final
                        // result, so later merges change its record list in place.
                        finalResult.getDataSets().add(sDataset);
                        if ( ukeysList != null && !ukeysList.isEmpty() )
                            dsRecordMap.put(sDataset.getId(), prepareRecordMap(sDataset.getRecords(), ukeysList));
                    }
                    else
                    {
                        if ( ukeysList != null && !ukeysList.isEmpty() ) {
                            mergeRecordsByKeys(existDataset.getRecords(), sDataset.getRecords(), ukeysList, dsRecordMap.get(existDataset.getId()));
                        } else {
                            existDataset.getRecords().addAll(sDataset.getRecords());
                        }    
                    }    
                }
                // The first record with a given id becomes the target. Its nested rows are indexed
                // by key so later records with the same id can merge into them.
                Iterator<Record> itr2=recordsList.iterator();
                while (itr2.hasNext()) {
                    Record srecord=itr2.next();
                    Record existRecord=finalResult.getRecordById(srecord.getId());
                    if (existRecord==null)
                    {
                        finalResult.getRecords().add(srecord);
                        if ( ukeysList != null && !ukeysList.isEmpty() )
                            recordsMap.put(srecord.getId(), prepareRecordMap(srecord.getRecords(), ukeysList));
                    }
                    else
                    {
                        if ( ukeysList != null && !ukeysList.isEmpty() ) {
                            mergeRecordsByKeys(existRecord.getRecords(), srecord.getRecords(), ukeysList, recordsMap.get(existRecord.getId()));
                        } else {
                            existRecord.getRecords().addAll(srecord.getRecords());                        
                        }    
                    }    
                }
            }
        }
        /*
         * If any of the service is failed to execute, the below 1582 status is returned.
         */
        if ( successfulServices < results.size() )
        {
            Param failedOpstatus = new Param(OPSTATUS,"1582", INT_CONST);
            Param failedErrmsg = new Param(ERRMSG,"One or more of the services failed in composite service.", "string");
            finalResult.setParam(failedOpstatus);
            finalResult.setParam(failedErrmsg);
        }
        return finalResult;
    }
    
    /**
     * Indexes rows by their key string; if two existing rows share a key, the later row replaces
     * the earlier one in the map, though both stay in the list.
     */
    private Map<String,Record> prepareRecordMap( ArrayList<Record> resultRecords, ArrayList<String> ukeysList )
    {
        Map<String,Record> recordsMap = new HashMap<String, Record>();
        for (Record existRecord : resultRecords)    
        {
            recordsMap.put(getRecordHash(existRecord, ukeysList), existRecord);
        }
        return recordsMap;
    }
    
    private String getRecordHash( Record record, ArrayList<String> ukeysList )
    {
        // Builds "key#value" pairs joined by "|" in the configured key order, so keys [id, type]
        // with id=7 and type=A give "id#7|type#A".
        StringBuilder sb = new StringBuilder(); 
        for (String key : ukeysList)
        {
            if (!sb.toString().isEmpty())
                sb.append("|");
            sb.append(key + "#" + record.getParam(key).getValue());
        }
        return sb.toString();
    }
    
    /**
     * For each incoming row, a key match is merged into the existing row; otherwise the row is
     * appended and also indexed, so a later duplicate in the same batch merges into it.
     */
    private void mergeRecordsByKeys(ArrayList<Record> resultRecords, ArrayList<Record> records, ArrayList<String> ukeysList, Map<String, Record> recordMap)
    {
        for ( Record record : records )
        {
            Record existRecord = recordMap.get(getRecordHash(record, ukeysList));
            if (existRecord != null)
            {
                mergeRecords(existRecord,record);
            }
            else
            {
                recordMap.put(getRecordHash(record, ukeysList), record);
                resultRecords.add(record);
            }
        }
    }

    private void mergeRecords(Record existRecord, Record record)
    {
        /*
         * Params missing in existRecord are added; existing blank params are filled
         * with the value from the current record.
         */
        for ( Object obj : record.getParams() )
        {
            // Because only blank existing values are filled, a non-blank value from the earliest
            // child is never replaced by a later child.
            Param param = (Param) obj;
            Param existParam = existRecord.getParam(param.getName());
            if ( existParam == null ) {
                existRecord.setParam(param);
            } else {
                if (StringUtils.isBlank(existParam.getValue())) {
                    existParam.setValue(param.getValue());
                }
            }
        }
    }
    
    /**
     * Times one child call through the delegate and turns a ProcessorException into a
     * ConnectorException with the same error code and message, which the callers catch to build an
     * error result.
     */
    private Result invokeService(Service service,DataControllerRequest request,DataControllerResponse response) throws ConnectorException
    {
        Result res = null;
        try
        {
            long startTime = System.currentTimeMillis();
            if ( isDebug )
                MiddlewareUtils.logDebug(logger,"-----------------------START<Executing Service of Type:"+service.getServiceType()+" with ID:"+service.getId()+">START----------------------");
            res = svcDelegate.execute(service, request, response);
            if ( isDebug )
            MiddlewareUtils.logDebug(logger,"-----------------------END<Executing Service of Type:"+service.getServiceType()+" with ID:"+service.getId()+"  Time Taken:"+(System.currentTimeMillis()-startTime)+">END----------------------");
            return res;
        }
        catch(ProcessorException pe)
        {
            // The stack trace is logged only when trace masking is off; otherwise just the message
            // is logged.
            if (!MiddlewareValidationListener.isMaskTrace()) 
                MiddlewareUtils.logError(logger,"1582 - Service delegate execute failed",pe);
            else
                MiddlewareUtils.logError(logger,"1582 - Service delegate execute failed");
            throw new ConnectorException("compositeConnector",pe.getErrorCode(),pe.getMessage(),pe);
        }

    }

    /**
     * Looks up a child service in the app registry cache of the request, in the runtime version
     * of its app (the composite's own app or the inline appid of the config entry).
     */
    private Service lookupService(DataControllerRequest request, String appId, String serviceId)
            throws ProcessorException {
        // If the request has no registry cache, appMetadata is null and the lookup fails with
        // 10101, the same as an unknown app; 10102 means that the app exists but has no such
        // service.
        AppCache appCache = (AppCache) request.getAttribute("appregistry_Cache");
        ApplicationMetadata appMetadata = (appCache == null) ? null : (ApplicationMetadata) appCache
                .getAppMetadata(new AppVersion(appId, MiddlewareUtils.getRuntimeVersion(appCache, appId)));
        if (appMetadata == null) {
            throw new ProcessorException("compsoitConnector", "10101", "Application does not exist for the specified appID.");
        }
        Service srvc = appMetadata.getService(serviceId);
        if (srvc == null) {
            throw new ProcessorException("compsoitConnector", "10102", "Service does not exist for the specified serviceID.");
        }
        return srvc;
    }

    @Override
    public void setCallingProcessor(Processor processor)
    {
        // Any other processor type is ignored, leaving svcDelegate at its previous value.
        if (processor instanceof ServiceDelegate)
            this.svcDelegate = (ServiceDelegate) processor;
    }    
    
    /**
     * Not static, so each task calls the enclosing connector's invokeService and shares its
     * svcDelegate; setServiceExecInfo must be called before call().
     */
    public class ServiceTask implements Callable<Result>
    {
        private Service srvc=null;
        private DataControllerRequest request=null;
        private DataControllerResponse response=null;
        private Stack ndcStack=null;
        private String execType=null;
        public void setServiceExecInfo(Service service,DataControllerRequest request, DataControllerResponse response, Stack ndcStack, String execType)
        {
            this.srvc=service;
            this.request=request;
            this.response=response;
            this.ndcStack=ndcStack;
            this.execType=execType;
        }    
            
           @Override
           public Result call()
           {
               // Pool threads have their own NDC, so the caller's copied stack is installed first
               // to keep log lines attributed to the composite request.
               NDC.inherit(ndcStack);
               Result result = null;
               try
               {
                    result = invokeService(srvc,request,response);
               }        
               catch(ConnectorException ex)
               {
                    // On failure, a CSR id is generated and the issue is logged with the session
                    // id when one exists, instead of the exception propagating, so one failing
                    // child does not stop the pool's other tasks.
                    String csrID=CSRIssueLogger.generateCSRID();
                    // The attribute is read from this task's cloned request, so only a partial
                    // result left by this child is picked up.
                    if ( request.getAttribute("ResultOnException") != null )
                    {
                        result = (Result) request.getAttribute("ResultOnException");
                        request.setAttribute("ResultOnException", null);
                    }
                    else
                    {
                        result = new Result();
                    }
                    result.setParam(new Param(OPSTATUS,ex.getErrorCode(),INT_CONST));
                    // errmsg is added only when descriptive errors are enabled, so a failed child
                    // may carry just an opstatus.
                    if (MiddlewareValidationListener.isLogDescError()) 
                        result.setParam(new Param(ERRMSG,ex.getMessage()+" for service " +srvc.getId(),"string"));
                    Session session = request.getSession(false);
                    CSRIssueLogger.logCSRIssue(csrID, ex.getErrorCode(),session!=null? session.getId():null, Calendar.getInstance().getTime(), ex.getMessage());
                    MiddlewareUtils.maskTrace(ex.getMessage(),ex);
                }
                result = setMiddlewareStatusCodes(result, srvc, execType);
                return result;
           }
        }
    
    
    /**
     * Walks records depth-first, copying each record's params, then its datasets' records, then
     * its child records into the request.
     */
    private void RecordstoRequestParam(ArrayList<Record> r, DataControllerRequest request) {
        Record rec = null;
        for(int idx=0; idx<r.size(); idx++) {
            rec = r.get(idx);
            if (rec.getParams().size() > 0 ) {
                ParamstoRequestParam(rec.getParams(), request);
            }
            if (rec.getDatasets().size() > 0 ) {
                DatasettoRequestParam(rec.getDatasets(), request);
            }
            if (rec.getRecords().size() > 0 ) {
                RecordstoRequestParam(rec.getRecords(), request);
            }
        }
    }
    
    private void ParamstoRequestParam(ArrayList<Param> param, DataControllerRequest request) {
        Param p = null;
        if (param != null ) {
            for (int idx=0; idx<param.size(); idx++) {
                p = param.get(idx);
                if (p != null) {
                    request.addRequestParam_(p.getName(), p.getValue());
                }
            }
        }
    }
    
    /**
     * Datasets with no records are skipped, and only the params of their records become request
     * params.
     */
    private void DatasettoRequestParam(ArrayList<Dataset> dset, DataControllerRequest request) {
        Dataset d = null;
        for(int idx=0; idx<dset.size(); idx++) {
            d = dset.get(idx);
            if (d != null && d.getRecords() != null && d.getRecords().size() > 0) {
                RecordstoRequestParam(d.getRecords(), request);
            }
        }
    }

    /*
     * This method appends the Service ID to the standard output parameters of the service.
     * opstatus - opstatus_<serviceId>
     * errmsg - errmsg_<serviceId>
     * faultcode - faultcode_<serviceId>
     * @param result
     * @param service
     * @return 
     */
    private Result setMiddlewareStatusCodes(Result result, Service service, String execType)
    {
        // Copies keep the original params, so a child with id getAccounts and opstatus 0 ends up
        // with both opstatus=0 and opstatus_getAccounts=0.
        Param opstatus = result.findParam(OPSTATUS);
        if (opstatus != null) {
            Param newOpstatus = new Param(OPSTATUS+"_"+service.getId(), opstatus.getValue(), INT_CONST);
            result.setParam(newOpstatus);
        }
        Param errmsg = result.findParam(ERRMSG);
        if (errmsg != null) {
            Param newErrmsg = new Param(ERRMSG+"_"+service.getId(), errmsg.getValue(), "string");
            result.setParam(newErrmsg);
        }
        Param faultcode = result.findParam("faultcode");
        if (faultcode != null) {
            Param newErrmsg = new Param("faultcode"+"_"+service.getId(), faultcode.getValue(), "string");
            result.setParam(newErrmsg);
            // The unsuffixed faultcode is kept only when execType equals Sequential ignoring case;
            // otherwise only faultcode_<serviceId> remains.
            if (!"Sequential".equalsIgnoreCase(execType))
            {
                result.removeParam(faultcode);
            }
        }
        return result;
    }
}
