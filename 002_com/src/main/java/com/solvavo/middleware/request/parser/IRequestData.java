package com.solvavo.middleware.request.parser;

import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.registry.AppCache;

/**
 *<p>
 *This interface provides read only access to request data.
 */
public interface IRequestData {
	/**
	 * Key under which this request data is identified wherever it is stored by name.
	 */
	public static final String NAME = "requestdata";

	public String getServiceId();

	public AppCache getAppCache();

	public MBAASGateWayWrapper getMbaasGateWayWrapper();
	
	/**
	 * True only when the request pass-through flag was set to a value whose text is "true",
	 * ignoring case.
	 */
	public boolean getRequestPassThrough();
	
	public boolean getResponsePassThrough();
	
}
