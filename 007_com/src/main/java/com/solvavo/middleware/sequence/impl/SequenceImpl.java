/*
 * Runs a configured sequence of processors against one request and collects their output in a
 * single response created for each execute call. initConfig must run first, since execute reads
 * the stored sequence configuration and controller; later initConfig calls are ignored. For each
 * processor reference, in configuration order, an optional Velocity condition is evaluated against
 * the request parameters and attributes, then the optional metadata checks run, then the processor
 * executes. Any processor, metadata or controller failure stops the loop and is rethrown as a
 * sequence exception that names the sequence and the current processor.
 */
package com.solvavo.middleware.sequence.impl;

import com.solvavo.middleware.config.DataControllerConfigDocument;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerResponseImpl;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.exceptions.SequenceException;
import com.solvavo.middleware.exceptions.SequenceInitializationException;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.sequence.Sequence;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class SequenceImpl implements Sequence{
	
	private DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration sconfig = null;
	/**
	 * Set once by initConfig and never cleared, so each instance keeps its first configuration.
	 */
	private boolean initialized = false;
	private DataController dataController = null;
	/**
	 * Read by execute before every processor run; while false, request, session and context
	 * metadata are never checked.
	 */
	private boolean checkMetadata = false;

	
	private final static Logger LOGGER = Logger.getLogger(SequenceImpl.class);
	
	
	@Override
	public void initConfig(
		DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration sc, DataController dc)
			throws SequenceInitializationException {
		
		// Second and later calls return here, so the first configuration and controller stay in
		// effect.
		if(initialized) {return;}
		dataController = dc;
		sconfig = sc;
		
		// Metadata checking is enabled only when explicitly configured
		String metadataCheck = sconfig.getCheckMetadata();
		// The comparison is exact and case-sensitive: "TRUE" or " true" leave checking off.
		if ( metadataCheck != null && metadataCheck.equals("true") ) {
			checkMetadata = true;
		}
		
		initialized = true;
	}

	@Override
	public DataControllerResponse execute(
		DataControllerRequest controllerRequest)
			throws SequenceInitializationException, SequenceException {
		
		// One response is shared by every processor in the sequence; each writes into it, and it
		// is returned after the last one.
		DataControllerResponse dcResponse = new DataControllerResponseImpl();
		String seqName = sconfig.getName();
		// Loop thru processors
		DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration.ProcessorRef[] pra = sconfig.getProcessorRefArray();
		
		VelocityContext evalContext = null;
		// Declared outside the try so the catch clauses below can name the processor that was
		// running; it is still null if a failure comes before the first name is read.
		String processorName = null;
		try{
			for(int i = 0; i<pra.length; i++) {
				
				processorName = pra[i].getName().trim();
				LOGGER.debug("\n");
				LOGGER.debug("Executing processor " + processorName);
				Processor processor = dataController.getProcessor(processorName);
				
				//build the velocity eval context.
				evalContext = getEvalContext(controllerRequest);
				
				//check the condition if any
				String condition = pra[i].getCondition();
				// The context is rebuilt for each processor, so a condition sees attributes set by
				// earlier processors. A blank condition means the processor always runs.
				if (StringUtils.isNotBlank(condition)) {
					// A false result and any evaluation error alike skip only this processor, with
					// a debug log; the loop continues with the next one.
					if (evalCondition(condition, evalContext)) {
						try {
						if (checkMetadata) {
							DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration pc = dataController.getProcessorConfiguration(processorName);
							if(!checkMetadata(controllerRequest, pc)) {
								LOGGER.error("Metadata mismatch: Either request,session or context data doesn't match with metadata configuration in processor "+processorName);
								// Code 5104 carries only the sequence and processor names; which
								// parameter failed is logged by checkMetadata.
								throw new SequenceException(seqName,processorName,"5104","Metadata mismatch: Either request,session or context data doesn't match with metadata configuration");
							}
						}							
							LOGGER.debug("Executing processor " + processorName);
							processor.execute(controllerRequest, dcResponse);
						} catch (ProcessorException pe){
							LOGGER.error(pe.getMessage(), pe);
							// The processor failure is rethrown with its HTTP status, error code,
							// message and root exception.
							throw new SequenceException(seqName,processorName,pe.getHttpStatusCode(),pe.getErrorCode(),
								pe.getMessage(), pe.getRootException());
						}
					} else {
						LOGGER.debug("Did not execute " + processorName +" as condition did not meet the criteria");
					}
				} else {
						try {
							if (checkMetadata) {
								DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration pc = dataController.getProcessorConfiguration(processorName);
								if(!checkMetadata(controllerRequest, pc)) {
									LOGGER.debug("Metadata mismatch: Either request,session or context data doesn't match with metadata configuration in "+processorName);
									throw new SequenceException(seqName,processorName,"5104","Metadata mismatch: Either request,session or context data doesn't match with metadata configuration");
								}
							}
							LOGGER.debug("executing " + processorName);
										processor.execute(controllerRequest, dcResponse);
						}catch(ProcessorException pe) {
							LOGGER.debug(pe.getMessage());
							// As in the conditional branch, this rethrow keeps the HTTP status
							// and root cause of the processor failure.
							throw new SequenceException(seqName,processorName,pe.getHttpStatusCode(),pe.getErrorCode(),
								pe.getMessage(), pe.getRootException());
						}
				}
				
				// The results attribute is looked up and logged only when debug is enabled.
				if (LOGGER.isDebugEnabled()) {
					//For debugging resultset		
					Result results = (Result) controllerRequest.getAttribute("results");
					LOGGER.debug("Result from the processor: " + results);
				}		
				
				LOGGER.debug("\n");
			}			
		} catch(ControllerException ce) {
			// Controller failures become a SequenceException carrying only the error code and
			// message.
			throw new SequenceException(seqName,processorName,ce.getErrorCode(),ce.getMessage());
		}catch(ControllerInitializationException ce) {
			// Initialization failures keep their kind, becoming a SequenceInitializationException.
			throw new SequenceInitializationException(seqName,processorName,ce.getErrorCode(),ce.getMessage());
		}
		return dcResponse;
	}
	

	private VelocityContext getEvalContext(DataControllerRequest controllerRequest) {
	//build the velocity eval context from request parameters and attributes.
	VelocityContext evalContext = new VelocityContext();
	Iterator<String> it = controllerRequest.getParameterNames();
	String key;
	while(it.hasNext()){
		key = it.next();
		evalContext.put(key, controllerRequest.getParameter(key));
	}
	
	// Attributes are added after parameters, so an attribute with a parameter's name replaces it:
	// parameter "x"="1" and attribute "x"=5 give the condition 5.
	it = controllerRequest.getAttributeNames();
	while(it.hasNext()){
		key = it.next();
		evalContext.put(key, controllerRequest.getAttribute(key));
	}
	return evalContext;
	}


	// Evaluates the condition as a Velocity #if expression; any failure counts as false.
	private boolean evalCondition(String condition, VelocityContext evalContext) {
		// Velocity is initialised with Log4J logging properties on every evaluation, before the
		// condition is rendered.
		try {
			Properties props = new Properties();
			props.put("runtime.log.logsystem.class",
				"org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
			props.put("runtime.log.logsystem.log4j.category", "velocity");
			props.put("runtime.log.logsystem.log4j.logger", "velocity");
			Velocity.init(props);
			String template = "#if(${cond}) true #else false #end";
			// Example: condition "$status == 'ok'" becomes "#if($status == 'ok') true #else false
			// #end", which renders " true " or " false ". The text is inserted verbatim, so it
			// must be a valid #if expression.
			template = template.replace("${cond}", condition);
			
			StringWriter writer = new StringWriter();
			StringReader reader = new StringReader(template);
			Velocity.evaluate(evalContext, writer, "sequenceCondition",reader);
			
			String strResult = "false";
			strResult = writer.getBuffer().toString();
			// contains rather than equals tolerates the spaces around the rendered word.
			return strResult.contains("true") ? true : false;
		} catch (Exception ex) {
			MiddlewareUtils.maskTrace(ex.getMessage(), ex);
		}
		return false;
	}	   
	 
    
   /**
    * Returns false at the first mismatch, checking request parameters, then session attributes,
    * then context attributes. Every configured name must be present; a present name whose value is
    * null fails only when its excludedValues text contains "null". Example: param "id" with
    * excludedValues "null" and a request holding "id" with a null value gives false.
    */
   private boolean checkMetadata(DataControllerRequest request,DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration pc) {
    	DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.RequestMetadata rm = pc.getRequestMetadata();
    	if(rm != null) {
    		DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.RequestMetadata.Param [] param = rm.getParamArray();
    		for(int i=0;i<param.length;i++) {
    			String name = param[i].getName();
    			String excludedValues = param[i].getExcludedValues();
    			if(!request.containsKeyInRequest(name)) {
    				LOGGER.error("Metadata Mismatch: "+name+" doesn't exist in request");
    				return false;
    			}
    			// The excluded values are matched by substring, so any list whose text includes
    			// "null" enables this check.
    			if(request.getParameter(name)==null && excludedValues.contains("null")){
    				LOGGER.error("Metadata Mismatch: Value for "+name+" in request is null");
    				return false;
    			}
    		}
    	}
    	DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.SessionMetadata sm = pc.getSessionMetadata();
    	if (sm != null)  {
    	    // The session is fetched only when session metadata is configured.
    	    Session session  = request.getSession();
    		DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.SessionMetadata.Param [] sparam = sm.getParamArray();
    		for(int i=0;i<sparam.length;i++) {
    			String name = sparam[i].getName();
    			String excludedValues = sparam[i].getExcludedValues();
    			if(!session.containsKey(name)) {
    				LOGGER.error("Metadata Mismatch: "+name+" doesn't exists in session");
    				return false;
    			}
    			if(session.getAttribute(name)==null && excludedValues.contains("null")){
    				LOGGER.error("Metadata Mismatch: Value for "+name+" in session is null");
    				return false;
    			}
    		}   		
    	}
    	
    	DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.ContextMetadata cm = pc.getContextMetadata();
    	if(cm!=null) {
    		DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.ContextMetadata.Param [] cparam = cm.getParamArray();
    		for(int i=0;i<cparam.length;i++) {
    			String name = cparam[i].getName();
    			String excludedValues = cparam[i].getExcludedValues();
    			// Presence is checked with containsKeyInRequestContext while the value is read
    			// with getAttribute, following the same presence-then-value pattern as the two
    			// sections above.
    			if(!request.containsKeyInRequestContext(name)) {
    				LOGGER.error("Metadata mismatch: "+name+" doesn't exists in request context");
    				return false;
    			}
    			if(request.getAttribute(name)==null && excludedValues.contains("null")){
    				LOGGER.error("Metadata mismatch: Value for "+name+" in context is null");
    				return false;
    			}
    		}   		
    	}
    	
    	// Reached only when every configured name in all three sections passed, or no section is
    	// configured.
    	return true;
    }   
}
