/*
 * Runs a configured sequence of processors against one request and collects their output in one
 * shared response. initConfig must run first: it stores the sequence configuration and the data
 * controller and reads the metadata-check flag, and later calls to it are ignored. execute then
 * walks the processor references in order and looks each processor up through the controller. It
 * can gate a processor on a Velocity condition built from the request's parameters and attributes,
 * and can first check that the required request, session and context keys are present. A processor
 * or controller failure stops the loop and is rethrown as a sequence exception that names the
 * sequence and the processor.
 */
package com.solvavo.middleware.sequence.impl;

import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.ContextMetadata;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.RequestMetadata;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.SessionMetadata;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration.ProcessorRef;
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

public class SequenceImpl implements Sequence {

	private SequenceConfiguration sconfig_;
	/**
	 * Set once initConfig completes, so any repeated initialization does nothing and the first
	 * configuration stays in effect.
	 */
	private boolean initialized_;
	private DataController dataController_;
	/**
	 * Enables checkMetadata before each processor runs, and stays off unless the configuration
	 * value is exactly "true".
	 */
	private boolean checkMetadata_;

	public SequenceImpl(){
		this.sconfig_ = null;
		this.initialized_ = false;

		dataController_ = null;
		checkMetadata_ = false;
	}

	private static final Logger log = Logger.getLogger(SequenceImpl.class);

	@Override
	public void initConfig(SequenceConfiguration sc, DataController dc) throws SequenceInitializationException {

		if (initialized_) {
			return;
		}

		this.dataController_ = dc;
		this.sconfig_ = sc;

		//Get checkMetadataFlag from configuration
		String metadataCheck = sconfig_.getCheckMetadata();
		// The comparison is case-sensitive, so a value of "TRUE" or "yes" leaves the check
		// disabled.
		if (null != metadataCheck && metadataCheck.equals("true")) {
			this.checkMetadata_ = true;
		}

		initialized_ = true;
	}

	@Override
	public DataControllerResponse execute(DataControllerRequest controllerRequest) throws SequenceInitializationException, SequenceException {

		//Executes the configured processors in order
		DataControllerResponse dcResponse = new DataControllerResponseImpl();

		// sconfig_ is null until initConfig has run, so execute must be called after it.
		String seqName = sconfig_.getName();
		ProcessorRef[] processorRefs = sconfig_.getProcessorRefArray();
		VelocityContext evalContext = null;

		// Declared outside the try so the outer catch blocks can name the processor that was being
		// handled.
		String processorName = null;
		try {

			for(int i = 0; i < processorRefs.length ; i++){

				// Trimming the name keeps surrounding whitespace in the configuration from
				// breaking the lookup.
				processorName = processorRefs[i].getName().trim();
				log.debug("\n");
				log.debug("Executing " + processorName);
				Processor processor = dataController_.getProcessor(processorName);
				// The context is rebuilt for each processor, so a condition sees attributes that
				// earlier processors set on the request.
				evalContext = getEvalContext(controllerRequest);

				String condition = processorRefs[i].getCondition();
				// With a blank or missing condition, the processor runs subject only to the
				// metadata check.
				if (StringUtils.isNotBlank(condition)) {

					//Execute the processor only if condition is satisfied
					if (evalCondition(condition, evalContext)) {
						try {
							//check metadata only if flag is true
							if (checkMetadata_) {
								if (!checkMetadata(controllerRequest, dataController_.getProcessorConfiguration(processorName))) {
									// The handler below catches only ProcessorException, so this
									// SequenceException propagates and ends the whole sequence
									// instead of skipping this one processor.
									throw new SequenceException(seqName, processorName, "5104", "Metadata mismatch: Either request,session or context data doesnt match with metadata configuration");
								}
							}
							log.debug("executing " + processorName);
							processor.execute(controllerRequest, dcResponse);
						} catch (ProcessorException pe) {
							log.debug(pe.getMessage());
							// This branch passes the HTTP status code and the root exception on to
							// the sequence exception.
							throw new SequenceException(seqName, processorName, pe.getHttpStatusCode(), pe.getErrorCode(), pe.getMessage(), pe.getRootException());
						}
					}else {
						log.debug("Did not execute " + processorName + " as condition did not meet the criteria");
					}

				}else {

					try {
						//check metadata only if flag is true
						if (checkMetadata_) {
							if (!checkMetadata(controllerRequest, dataController_.getProcessorConfiguration(processorName))) {
								log.debug("Metadata mismatch: in " + processorName);
								throw new SequenceException(seqName, processorName, "5104", "Metadata mismatch: Either request,session or context data doesnt match with metadata configuration");
							}
						}
						log.debug("executing " + processorName);
						processor.execute(controllerRequest, dcResponse);
					} catch (ProcessorException pe) {
						log.debug(pe.getMessage());
						// Unlike the conditional branch, only the error code and the message are
						// passed on here, not the HTTP status or the root exception.
						throw new SequenceException(seqName, processorName, pe.getErrorCode(), pe.getMessage());
					}
				}

				// The debug check avoids reading and stringifying the results attribute when debug
				// logging is off.
				if (log.isDebugEnabled()) {
					Result results = (Result)controllerRequest.getAttribute("results");
					log.debug("Result from the processor: " + results);
				}
				log.debug("\n");
			}

		} catch (ControllerException ce) {
			// processorName identifies the processor that was being handled when the controller
			// failed.
			throw new SequenceException(seqName, processorName, ce.getErrorCode(), ce.getMessage());

		} catch (ControllerInitializationException ce) {
			// Initialization failures from the controller keep an initialization exception type
			// instead of becoming a runtime sequence error.
			throw new SequenceInitializationException(seqName, processorName, ce.getErrorCode(), ce.getMessage());
		}

		return dcResponse;
	}

	/**
	 * Exposes request parameters and then request attributes to Velocity under their own names.
	 * Because attributes are added second, an attribute wins over a parameter of the same name:
	 * parameter mode="a" and attribute mode="b" leave $mode as "b".
	 */
	private VelocityContext getEvalContext(DataControllerRequest controllerRequest) {

		VelocityContext evalContext = new VelocityContext();
		Iterator<String> it = controllerRequest.getParameterNames();
		String key;

		while (it.hasNext()) {
			key = it.next();
			evalContext.put(key, controllerRequest.getParameter(key));
		}

		it = controllerRequest.getAttributeNames();
		while (it.hasNext()) {
			key = it.next();
			evalContext.put(key, controllerRequest.getAttribute(key));
		}

		return evalContext;
	}

	/**
	 * Wraps the condition in a Velocity #if directive, renders it against the context and reads
	 * the text back. For the condition "$mode == 'b'", the template becomes "#if($mode == 'b')
	 * true #else false #end", which renders as " true " when mode is "b".
	 */
	private boolean evalCondition(String condition, VelocityContext evalContext) {

		try {
			Properties props = new Properties();
			props.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
			props.put("runtime.log.logsystem.log4j.category", "velocity");
			props.put("runtime.log.logsystem.log4j.logger", "velocity");
			// Velocity is initialized on every evaluation, and its logging goes to the log4j
			// category named velocity.
			Velocity.init(props);

			String template = "#if(${cond}) true #else false #end".replace("${cond}", condition);
			StringWriter writer = new StringWriter();

			StringReader reader = new StringReader(template);

			Velocity.evaluate(evalContext, writer, "sequenceCondition", reader);
			String strResult = "false";
			strResult = writer.getBuffer().toString();

			// This is a substring test, so any rendered text that contains "true" counts as
			// satisfied.
			return strResult.contains("true");
		}catch(Exception ex) {
			// Any exception during init or rendering is masked and treated as false, so the
			// processor is skipped and the sequence does not fail.
			MiddlewareUtils.maskTrace(ex.getMessage(), ex);
			return false;
		}

	}
	
	/**
	 * Returns false at the first unmet requirement, checking request parameters, then session
	 * attributes, then request context attributes, and skipping any group the processor
	 * configuration omits. Each key must exist. A null value fails only when that parameter's
	 * excludedValues text contains "null", so with excludedValues "null" a key that is present but
	 * has a null value is rejected.
	 */
	private boolean checkMetadata(DataControllerRequest request , ProcessorConfiguration processorConfig) {

		//Check from the request, session and context data
		//Check for request params
		RequestMetadata requestMetadata = processorConfig.getRequestMetadata();
		if (null != requestMetadata) {

			RequestMetadata.Param[] requestParams = requestMetadata.getParamArray();
			for (int i=0; i < requestParams.length; i++) {

				String name = requestParams[i].getName();
				String excludedValues = requestParams[i].getExcludedValues();

				//Check if key exists
				if (!request.containsKeyInRequest(name)) {
					log.error("Metadata Mismatch:  " + name + " doesnt exist in Request");
					return false;
				}

				//Check if value exists
				if (null == request.getParameter(name) && excludedValues.contains("null")){
					log.error("Metadata Mismatch:  Value for " + name + " in Request is null");
					return false;
				}
			}
		}

		//Check from the session metadata
		SessionMetadata sessionMetadata = processorConfig.getSessionMetadata();
		if (null != sessionMetadata) {

			// The session is fetched only when session metadata is configured.
			Session session = request.getSession();
			SessionMetadata.Param[] sessionParams = sessionMetadata.getParamArray();
			for (int i=0; i < sessionParams.length; i++) {

				String name = sessionParams[i].getName();
				String excludedValues = sessionParams[i].getExcludedValues();
				//Check if key exists
				if (!session.containsKey(name)) {
					log.error("Metadata Mismatch:  " + name + " doesnt exist in Session");
					return false;
				}

				//Check if value exists
				if (null == session.getAttribute(name) && excludedValues.contains("null")){
					log.error("Metadata Mismatch:  Value for " + name + " in Session is null");
					return false;
				}
			}
		}

		//Check from the context metadata
		ContextMetadata contextMetadata = processorConfig.getContextMetadata();
		if (null != contextMetadata) {

			ContextMetadata.Param[] contextParams = contextMetadata.getParamArray();
			for (int i=0; i < contextParams.length; i++) {

				String name = contextParams[i].getName();
				String excludedValues = contextParams[i].getExcludedValues();
				//Check if key exists
				if (!request.containsKeyInRequestContext(name)) {
					log.error("Metadata Mismatch:  " + name + " doesnt exist in Request Context");
					return false;
				}

				//Check if value exists
				if (null == request.getAttribute(name) && excludedValues.contains("null")){
					log.error("Metadata Mismatch:  Value for " + name + " in Context is null");
					return false;
				}
			}
		}
		return true;
	}
}
