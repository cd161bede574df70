package com.solvavo.middleware.utilities;

import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;

import org.apache.commons.lang3.StringUtils;

public final class ServiceConnectorUtil {

	private ServiceConnectorUtil() { 
		//Empty private constructor to avoid initialization of this final class.
	}
	/*
	 * Return the Service object from the metadata
	 
	 * @param String - Service Id 
	 * @param ApplicationMetadata appMetadata
	 * @return Service
	 */
	 
	public static Service getService(String serviceId, ApplicationMetadata appMetadata){
		
		// Null metadata or a blank id short-circuits to null, as does an unknown service id.
		if(appMetadata==null || StringUtils.isBlank(serviceId))
			return null;
		
		ServiceMetadata serviceMetadata = appMetadata.getServiceMetadata(serviceId);
		
		if(serviceMetadata!=null)
			return serviceMetadata.getService();
		
		return null;
	}	
}
