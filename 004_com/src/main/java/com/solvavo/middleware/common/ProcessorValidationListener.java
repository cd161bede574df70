/*
 * At servlet context startup, walks every application in the registry cache stored under the
 * appregistry_Cache context attribute and collects the class names configured as preprocessor,
 * postprocessor, URL provider or className service parameters. Each collected class has its fields
 * inspected by reflection, and every field produces a warning log line. The warning becomes
 * critical when the field's type is the request, response, result or session class, because those
 * processors are shared singletons. The static classesList remembers names already inspected, so a
 * class is checked once across all applications. Exceptions anywhere in the walk are caught and
 * logged at debug level, so they do not stop startup.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.temenos.Logger;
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

import org.apache.commons.lang3.StringUtils;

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
     * Shared across all calls and never cleared; a name added here is skipped on later parameters,
     * so a processor referenced by two services or two apps is reflected only once.
     */
    private static List<String> classesList = new ArrayList<>();

    @Override
    public void contextDestroyed(final ServletContextEvent sce) {
    }

    @Override
    public void contextInitialized(final ServletContextEvent sce) {
        try {
            // Null when no registry cache was placed in the context, in which case nothing is
            // validated.
            KonyAppCache appCache = (KonyAppCache) sce.getServletContext().getAttribute("appregistry_Cache");

            if (appCache != null) {
                Set<Application> apps = appCache.getAllApps();
                for (Application app : apps) {
                    LOGGER.D().debugLog(Logger.T, " validating {}.xml", app.getId());
                    validateApplication(app);
                }
            }

        } catch (Exception e) {
            LOGGER.D().debugLog(Logger.T,"ERROR: Error occurred while validating Global variables {}", e.getMessage());
        }

    }

    private void validateApplication(final Application app) {
        Services services = app.getServices();
        if(services != null) {
            for (Service service : services.getService()) {
                loopOverConfigParams(service.getServiceConfig().getServiceConfig());
            }
        }
    }

    private void loopOverConfigParams(final ArrayList<ConfigParam> configParams) {
        if (configParams != null) {
            for (ConfigParam configParam : configParams) {
                // Two selection rules apply to a non-empty, not-yet-seen value. Either its
                // parameter name is preprocessorname, postprocessorname or urlprovider, compared
                // case-insensitively, or it is named className and the value is not the scrapper
                // service class. For example, PreProcessorName with value a.b.MyPre is validated,
                // while className with the scrapper class is skipped.
                if(((StringUtils.isNotEmpty(configParam.getValue())) && (!classesList.contains(configParam.getValue()))) && (PREPROCESSOR.equalsIgnoreCase(configParam.getName()) || POSTPROCESSOR.equalsIgnoreCase(configParam.getName()) || URLPROVIDER.equalsIgnoreCase(configParam.getName())))
					validateProcessor(configParam.getValue());
				else if ((StringUtils.isNotEmpty(configParam.getValue())) && (!classesList.contains(configParam.getValue())) && CLASSNAME.equalsIgnoreCase(configParam.getName()) && (!SCRAPPERCLASS.equalsIgnoreCase(configParam.getValue()))){
                    validateProcessor(configParam.getValue());
                }
            }
        }
    }

    private void validateProcessor(final String processorName) {
        // The name is recorded before reflection, so even a class whose fields cannot be read is
        // not attempted again.
        classesList.add(processorName);
        Field[] fields = ReflectionUtils.getAllFields(processorName);
        // A null or empty field array leaves nothing to check and logs nothing.
        if (fields != null && fields.length > 0) {
            validateGlobalFields(fields, processorName);
        }
    }

    private void validateGlobalFields(final Field[] fields, final String processorName) {

        String fieldName = null;
        String[] fieldArr = null;
        String className = null;

        if (fields != null) {
            for (Field field : fields) {
                fieldName = field.toString();
                fieldArr = fieldName.split(" ");
                // Field.toString() gives modifiers, the declared raw type and the qualified field
                // name separated by spaces, so the second-to-last token is the type. For 'private
                // com.solvavo.middleware.dataobject.Result com.x.P.res' it yields the Result class
                // name.
                className = fieldArr[fieldArr.length - 2];
                validateClassName(className, field.getName(), processorName);
            }
        }

    }

    private void validateClassName(final String className, final String fieldName, final String processorName) {

        if ((className != null) && (fieldName != null) && (processorName != null)) {
            // The comparison is case-insensitive on fully qualified names, so subclasses and other
            // types miss the critical branch; every other field type still gets the plain warning.
            if (className.equalsIgnoreCase(REQUEST) || className.equalsIgnoreCase(RESPONSE) || className.equalsIgnoreCase(RESULT) || className.equalsIgnoreCase(SESSION))
                logWarnForGlobalVariableUse(className, fieldName, processorName);
            else
                LOGGER.W().warnLog(Logger.T, "WARN: Global variable ({} {}) used in {}. Please do not use global variables instead use method scoped variables as preprocessor and postprocessor are singleton objects.", className, fieldName, processorName);

        } else {
            LOGGER.D().debugLog(Logger.T, "Input params invalid to validateClassName");
        }
    }

	/**
	 * Being protected, this method can be overridden by a subclass to change how the critical case
	 * is reported.
	 */
	protected void logWarnForGlobalVariableUse(String className, String fieldName, String processorName) {
		LOGGER.W().warnLog(Logger.T, "CRITICAL WARNING: Global variable ({} {}) used in {}. Please do not create global instance of {} as preprocessor and postprocessor are singleton objects.", className, fieldName,
				processorName, className);
	}

}
