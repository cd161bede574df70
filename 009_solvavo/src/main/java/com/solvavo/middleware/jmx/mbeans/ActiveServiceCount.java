/*
 * Counts active invocations per service ID in one static map that all instances share, and exposes
 * the counts as a JMX MBean. Increments and decrements lock that map. They do nothing until the
 * listener reports that beans are instantiated, or when the ID is null.
 */
package com.solvavo.middleware.jmx.mbeans;

import com.solvavo.middleware.common.MiddlewareValidationListener;

import java.util.HashMap;

public class ActiveServiceCount implements ActiveServiceCountMBean {

	
	/*
	 * Class for keeping track of active service invocations
	 */
	
	private static HashMap<String,Long> serviceCount=new HashMap<String,Long>();
	
	public void IncrementServiceCount(String ServiceID) {
		if(MiddlewareValidationListener.isBeansInstantiated())
		{
			if (ServiceID!=null)
			{
				Object Result=new Object();
		
				synchronized(serviceCount){
					// An ID that has not been seen starts at 1, and an ID already at 2 becomes 3.
					if((Result=serviceCount.get(ServiceID))!=null)
					{
						serviceCount.put(ServiceID,(Long)Result+1);
					}
					else
					{
						serviceCount.put(ServiceID,(long) 1);
					}
				}
			}
		}
	}

	public void DecrementServiceCount(String ServiceID) {
		if(MiddlewareValidationListener.isBeansInstantiated())
		{
			if (ServiceID!=null)
			{
				Object Result=new Object();
			
				synchronized(serviceCount){
					// An unknown ID is left absent rather than added with a negative count.
					if((Result=serviceCount.get(ServiceID))!=null)
					{
						serviceCount.put(ServiceID,(Long)Result-1);
					}
				}
			}
		}
	}
	
	public HashMap<String,Long> GetServiceIdMap() {
		// Returns the live shared map itself, not a copy, and reads it without taking the lock.
		return serviceCount;
	}
	
	public ActiveServiceCount(String ServiceID) {
		
		if(MiddlewareValidationListener.isBeansInstantiated())
		{
			IncrementServiceCount(ServiceID);
		}
	}
	public ActiveServiceCount(){}

}
