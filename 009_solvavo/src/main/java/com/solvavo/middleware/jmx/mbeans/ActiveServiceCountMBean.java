/*
 * Management interface for the per-service invocation counts that ActiveServiceCount implements.
 */
package com.solvavo.middleware.jmx.mbeans;

import java.util.HashMap;

public interface ActiveServiceCountMBean {
	
	public void IncrementServiceCount(String ServiceID);
	public void DecrementServiceCount(String ServiceID);
	public HashMap<String,Long> GetServiceIdMap();
}
