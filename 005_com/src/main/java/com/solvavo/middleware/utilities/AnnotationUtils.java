/*
 * Runs a configurable post-processor after an exception. The class named by the config key
 * "postprocessorname" is created through the middleware classloader, and its first public method
 * carrying @OnException is invoked by reflection. The arguments come from a context map keyed by
 * class, built from the request, response, maps, current result and exception. A non-null return
 * value replaces the result, which is also stored on the request when it holds any data.
 */
package com.solvavo.middleware.utilities;

import com.solvavo.commons.annotations.OnException;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AnnotationUtils {

	   private static final Logger logger = Logger.getLogger(AnnotationUtils.class);
		private static final boolean isDebug = logger.isDebugEnabled();
	
	  /*
	   * call the data post processor 
	   */
	public static Result callPostProcessorOnException(DataControllerRequest request,
			DataControllerResponse response, HashMap configMap, Result result, Map<String, Object> inputMap,
			Exception exception) throws ConnectorInitializationException, ConnectorException {
		String dataPostProcessorClassName;
		
		Map<Class, Object> contextMap=prepareContext(request,response,configMap,inputMap,result,exception);
		dataPostProcessorClassName = (String) configMap.get("postprocessorname");
		Object dataPostProcessor = null;
		// A missing or whitespace-only class name skips post-processing, so the incoming result
		// goes straight to the attribute step below.
		if (dataPostProcessorClassName == null || dataPostProcessorClassName.trim().length() <= 0) {
			if(isDebug){
				logger.debug("postprocessorname is not avaliable and post processing not required");
			}
		}else{	
			if(isDebug){
			logger.debug("postprocessorname :" + dataPostProcessorClassName);
			}
		try {
			dataPostProcessor = MiddlewareClassloaderFactory.getClassLoader().getInstance(dataPostProcessorClassName);
			if (dataPostProcessor != null) {
				Method[] methods = dataPostProcessor.getClass().getMethods();
				Object[] parameterArray = null;
				Object object = null;
				for (Method method : methods) {
					// Only the first annotated method found is invoked, because of the break
					// below. getMethods returns methods in no fixed order, so if several methods
					// carry the annotation, which one runs cannot be predicted.
					OnException annos = method.getAnnotation(OnException.class);
					if (annos != null) {
						
						Class<?>[] classes=method.getParameterTypes();
						parameterArray=new Object[classes.length];
						Annotation[][] paramAnnotations=method.getParameterAnnotations();
						if(paramAnnotations.length>0){
						for(int j=0;j<paramAnnotations.length;j++){
							if(paramAnnotations[j].length>0){
								// Only parameters that carry some annotation are filled, and each
								// is looked up by its exact declared type. A parameter without an
								// annotation, or one whose type is not a context key (for example
								// a subclass of Exception), is passed as null.
								parameterArray[j]=contextMap.get(classes[j]);	
							}
						}
							if (isDebug) {
								logger.debug("Type parameters :: " + parameterArray);
							}
					
						}
						object = method.invoke(dataPostProcessor, parameterArray);
						break;
					}
				}
				// A void or null-returning handler, or a class with no @OnException method, keeps
				// the incoming result.
				if (object != null) {
					// A return value that is not a Result throws ClassCastException here, and that
					// exception is caught and logged below.
					result=(Result)object;
				}
		}

		} catch (IllegalAccessException iae) {
			// Every failure while loading, invoking or casting is logged and swallowed, so the
			// caller gets back the result it passed in.
			MiddlewareUtils.logError(logger, iae.getMessage(),iae);
		}
		catch (IllegalArgumentException iae) {
			MiddlewareUtils.logError(logger, iae.getMessage(),iae);
		}
		catch (InvocationTargetException ite) {
			MiddlewareUtils.logError(logger, ite.getMessage(),ite);
		}
		catch (Exception e) {			
			MiddlewareUtils.logError(logger, e.getMessage(),e);
		}
		catch (Throwable e) {			
			MiddlewareUtils.logError(logger, e.getMessage(),e);
		}
		   
		}
		// The request attribute ResultOnException is set only when the result has at least one
		// param, dataset or record. An empty result is still returned but is not stored.
		if(result!=null&&(!result.getParamList().isEmpty()||!result.getDataSets().isEmpty()||!result.getRecords().isEmpty())){
			request.setAttribute("ResultOnException", result);
		}
		return result;
	}

	/**
	 * Keys are the declared parameter types a handler may use. A map holds one value per key, so
	 * after the second Map.class put, Map parameters receive inputMap.
	 */
	private static Map<Class,Object> prepareContext(DataControllerRequest request, DataControllerResponse response,
			HashMap configMap, Map<String,Object> inputMap, Result result, Exception exception) {
		Map<Class,Object> contextMap=new HashMap<>();
		contextMap.put(DataControllerRequest.class,request);
		contextMap.put(DataControllerResponse.class,response);
		contextMap.put(Map.class,configMap);
		contextMap.put(Map.class,inputMap);
		contextMap.put(Result.class, result);
		contextMap.put(Exception.class, exception);
		return contextMap;
	}
}
