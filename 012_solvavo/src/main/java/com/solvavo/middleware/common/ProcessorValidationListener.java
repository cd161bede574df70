/*
 * At context startup, reads the application registry cache from the servlet context. It walks each
 * application's services and their config params. Each preprocessor, postprocessor, URL provider
 * or className value has its class fields loaded through ReflectionUtils.getAllFields, and a
 * warning is logged for every field returned. Fields typed as the request, response, result or
 * session classes get a CRITICAL warning, others a plain one. classesList keeps each class from
 * being examined twice.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.Services;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * Global variable validator for preprocessor & postprocessor.
 */
public class ProcessorValidationListener implements ServletContextListener {
	
	private static final Logger LOGGER = Logger.getLogger(ProcessorValidationListener.class);

	private static final String REQUEST = "com.solvavo.middleware.controller.DataControllerRequest";
	private static final String RESPONSE = "com.solvavo.middleware.controller.DataControllerResponse";
	private static final String RESULT = "com.solvavo.middleware.dataobject.Result";
	private static final String SESSION = "com.solvavo.middleware.session.Session";
	private static final String PREPROCESSOR = "preprocessorname";
	private static final String POSTPROCESSOR = "postprocessorname";
	private static final String CLASSNAME = "className";
	private static final String SCRAPPERCLASS = "com.wellato.scrapper.gc.ScrapperJavaService";
	private static final String URLPROVIDER = "urlprovider";

	/**
	 * Static, so the names recorded here persist across every contextInitialized call while this
	 * class stays loaded.
	 */
	private static List<String> classesList = new ArrayList<String>();

	public ProcessorValidationListener() {

	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// No need to perform any operation.

	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {

		Set<Application> apps = null;
		KonyAppCache appCache = null;
		try {
			// When no cache is stored under "appregistry_Cache", nothing is validated and nothing
			// is logged.
			appCache = (KonyAppCache) sce.getServletContext().getAttribute("appregistry_Cache");
			if (null != appCache) {
				/* Get all Applications from the Cache */
				apps = appCache.getAllApps();
				if (null != apps && apps.size() > 0) {
					for (Application app : apps) {
						LOGGER.debug(" validating " + app.getId() + ".xml");
						validateApplication(app);
					}
				} else {
					// Also logged when the cache exists but holds no applications.
					LOGGER.debug("KonyAppCache is either null or empty");
				}
			}
		} catch (Exception e) {
			// Only the message is kept, at debug level. An exception in one application stops
			// validation of all the remaining ones.
			LOGGER.debug("ERROR: Error occured while validating Global variables " + e.getMessage());
		}

	}

	/**
	 * Method to extract the services from the Kony Apllication and loop over
	 * the services
	 * 
	 * @param app
	 */
	private void validateApplication(Application app) {
		Services services = app.getServices();
		Service[] allServices = null;
		ArrayList<ConfigParam> configParams = null;
		if (null != services) {
			allServices = services.getServiceArray();
			if (null != allServices && allServices.length > 0) {
				for (Service service : allServices) {
					// Services are checked one by one; a class shared by several services is still
					// examined only once, through classesList.
					configParams = service.getServiceConfig().getServiceConfig();
					loopOverConfigParams(configParams);
				}
			}
		}

	}

	/**
	 * Checks for pre/post processor name/Class provided for the service
	 * 
	 * @param configParams
	 */
	private void loopOverConfigParams(ArrayList<ConfigParam> configParams) {
		if(null != configParams) {
			for(ConfigParam configParam : configParams) {
				// Skips empty values and class names already validated, for every param name.
				if(! configParam.getValue().equals("") && !classesList.contains(configParam.getValue())) {
					// Param names are matched without regard to case.
					if(configParam.getName().equalsIgnoreCase(PREPROCESSOR) || configParam.getName().equalsIgnoreCase(POSTPROCESSOR) || configParam.getName().equalsIgnoreCase(URLPROVIDER)) {
						validateProcessor(configParam.getValue());
					}
					else {
						if (configParam.getName().equalsIgnoreCase(CLASSNAME)) {
							// The scrapper class is exempt only under className, and the match
							// ignores case; as a preprocessor value it would still be validated.
							if (!configParam.getValue().equalsIgnoreCase(SCRAPPERCLASS)){
								validateProcessor(configParam.getValue());
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Receives the 'processorName' and validates it
	 * 
	 * @param processorName
	 */
	private void validateProcessor(String processorName) {
		// Recorded before reflection runs, so a class with no fields or a failing lookup is not
		// tried again.
		classesList.add(processorName);
		Field[] fields = com.wellato.mobilefabric.util.ReflectionUtils.getAllFields(processorName);
		if (null != fields && fields.length > 0) {
			validateGlobalFields(fields, processorName);
		}
	}

	/**
	 * Checks the 'fields' and validates the type of each one with
	 * validateClassName, which writes a WARN entry for every Global variable.
	 * 
	 * 
	 * @param fields,
	 *            processorName
	 */
	private void validateGlobalFields(Field[] fields, String processorName) {
		String qualifiedFieldName = null;
		String[] fieldTokens = null;
		String fieldClassName = null;

		if (null != fields) {
			for (Field field : fields) {
				qualifiedFieldName = field.toString();
				fieldTokens = qualifiedFieldName.split(" ");
				// Field.toString() lists modifiers, the type and the qualified field name,
				// separated by spaces. For example, "private
				// com.solvavo.middleware.dataobject.Result a.B.res" yields the type as its
				// second-to-last token.
				fieldClassName = fieldTokens[fieldTokens.length - 2]; // last
																		// second
																		// element
				validateClassName(fieldClassName, field.getName(), processorName);
			}
		}

	}

	/**
	 * Takes the 'fieldClassName','fieldName','processorName' as parameters and
	 * performs the required validation
	 * 
	 * 
	 * @param fieldClassName
	 * @param fieldName
	 * @param processorName
	 */
	private void validateClassName(String fieldClassName, String fieldName, String processorName) {
		if (null != fieldClassName && null != fieldName && null != processorName) {
			// Compares against fully qualified class names without regard to case.
			if (fieldClassName.equalsIgnoreCase(REQUEST) || fieldClassName.equalsIgnoreCase(RESPONSE) || fieldClassName.equalsIgnoreCase(RESULT) || fieldClassName.equalsIgnoreCase(SESSION)) {
				logWarnForGlobalVariableUse(fieldClassName, fieldName, processorName);
			} else {
				// Any other field type, including primitives and static constants, gets this
				// lower-level warning.
				LOGGER.warn("WARN: Global variable {" + fieldClassName + " " + fieldName + "} used in " + processorName
						+ ". Please do not use global variables instead use method scoped variables as preprocessor and postprocessor are singleton objects.");
			}
		} else {
			LOGGER.debug("Input params invalid to validateClassName");
		}
	}

	/**
	 * Takes the 'fieldClassName','fieldName','processorName' as parameters and
	 * creates the required warning message
	 * 
	 * @param fieldClassName
	 * @param fieldName
	 * @param processorName
	 */
	protected void logWarnForGlobalVariableUse(String fieldClassName, String fieldName, String processorName) {

		LOGGER.warn(
				String.format("CRITICAL WARNING: Global variable {%s %s) used in %s. Please do not create global instance of %s as preprocessor and postprocessor are singleton objects.",
						fieldClassName, fieldName, processorName, fieldClassName));

	}

}
