/*
 * Resolves an application's service definitions and returns one service, or that service's input
 * parameter names. The application comes from the LoadApplications cache when it holds one.
 * Otherwise it is parsed from an XML file in S3 when cloud support is on, or it is read from the
 * app registry by id. Both public lookups share the same case-insensitive id match.
 */
package com.solvavo.middleware.cloud;

import com.amazonaws.services.s3.iterable.S3Objects;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceInput;
import com.solvavo.middleware.registry.vo.Services;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ServiceDetail {
	private static final Logger  logger = Logger.getLogger(ServiceDetail.class);
	private static final boolean isDebug = logger.isDebugEnabled();
	/**
	 * Appended to build the S3 key of the services definition.
	 */
	private static final String  XML_EXT = ".xml";

	
	/**
	 * Returns the input parameter names of the given service of the given app
	 * @param appId
	 * @param serviceId
	 * @return list of input parameter names
	 */
	public static ArrayList<String>  getDetails(String appId,String serviceId){
		
		// Services are matched on id ignoring case, and the first match wins. Without a match, a
		// freshly constructed Service is used.
		ArrayList<Service> serviceList =  getServiceListforAppID(appId);	
		
		Service service= new Service();
		
		for(Service S: serviceList){
			if(S.getId().equalsIgnoreCase(serviceId)){
				service =S;
				break;
			}
		}		 
		
		ArrayList<Param> paramList = new ArrayList<Param>();
		ServiceInput SI = new ServiceInput();
		SI=service.getServiceInput();
		paramList=SI.getParams();
		ArrayList<String> ParamNames = new ArrayList<String>();
		
		// Names keep the order of the service's parameter list.
		for(Param P: paramList){
			ParamNames.add(P.getName());		
		}		
		return ParamNames;
	}
	
	/**
	 * Uses the same lookup as getDetails. With no match it returns a new, empty Service, never
	 * null.
	 */
	public static Service  getService(String appId,String serviceId){
		
		ArrayList<Service> serviceList =  getServiceListforAppID(appId);	
		
		Service service= new Service();
		
		for(Service S: serviceList){
			if(S.getId().equalsIgnoreCase(serviceId)){
				service =S;
				break;
			}
		}		 
		return service;
	}
	
	private static ArrayList<Service> getServiceListforAppID(String appId){
		Application app;
		Services services = new Services();
		ArrayList<Service> serviceList =  new ArrayList<Service>();
		InputStream in = null;		
		
		try
		{
			System.out.println("In getServiceListforAppID getService APPID : "+appId);
			// The cache is checked first, so S3 and the registry are read only for applications
			// that are not yet cached.
			if(LoadApplications.getCachedApplication(appId) == null)
			{
				if (MiddlewareValidationListener.isCloudSupport()) 
				{
					S3Objects s3Objects = CloudUtils.getAllFilesfromS3Bucket();	
					String CloudAppId =  MiddlewareValidationListener.getContextpathORappId();
					// The key comes from the listener's context path or app id, not from the appId
					// argument. For "app" it is "app/services/app.xml".
					String filePath = CloudAppId+"/services/"+CloudAppId+XML_EXT;

					if(isDebug) logger.debug("Cloud service loading in from S3 " + filePath);
					
					in = CloudUtils.getS3FileInputStream(s3Objects,filePath);
						
					app = IKonyAppRegistryRead.InstanceManager.getInstance().getApplication(in);
					
									
				}
				else
				{
					// Without cloud support, the registry reads the application by the given
					// appId.
					app = IKonyAppRegistryRead.InstanceManager.getInstance().getApplication(appId);
				}
				
			}
			else
			{
				app = LoadApplications.getCachedApplication(appId);
			}
			
			services = app.getServices();
			serviceList = services.getService();

			
		}
		catch(Exception e)
		{
			// Any failure is only logged. serviceList then stays the empty list created above,
			// unless the failure came after it was assigned.
			logger.error("error while caching services ",e);
		}
		finally
		{
			// Only the cloud branch opens a stream, so in is null on the other paths.
			if(in != null)
			{
			    try {
					in.close();
				} catch (IOException e) {
					logger.error("error while closing input stream ",e);
				}
			}
		}
		return serviceList;
	}
}
