/*
 * Contract for a service that runs a named request from an input map, or processes a given object,
 * and returns a Result.
 */
package com.wellato.interfaces;

import com.wellato.util.XmlJsonToKonyConversionException;
import com.solvavo.middleware.dataobject.Result;

import java.util.Map;

import org.json.JSONException;

public interface SGNDataServiceInterface {

	Result makeServiceRequest(Map inputs , String serviceName ) throws JSONException, XmlJsonToKonyConversionException;
	Result processServiceRequest(Object obj);
}
