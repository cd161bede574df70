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

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * At startup, scans every registered application's services for configured processor classes and
 * logs a warning for each instance field they declare, since those classes are used as singletons.
 * Only logs; never stops startup.
 */
public class ProcessorValidationListener implements ServletContextListener {

    private static final Logger LOGGER =
            LogManager.getLogger(ProcessorValidationListener.class);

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
     * Names of classes already scanned, so a class shared by several services is checked once.
     * Static and never cleared, so it lasts for the life of the class, across redeploys in the
     * same class loader.
     */
    private static List<String> classesList = new ArrayList<String>();
    
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {

        Set<Application> apps = null;
        KonyAppCache appCache = null;

        // Any failure while scanning is logged at debug and swallowed, so a bad config never
        // blocks context startup; the apps after the failing one are then skipped.
        try {

            appCache =
                    (KonyAppCache) sce.getServletContext().getAttribute(
                        "appregistry_Cache");
            if (appCache != null) {
                apps = appCache.getAllApps();
                // When no cache attribute is present, nothing is logged at all; this message
                // covers only an empty or null app set.
                if (apps != null && apps.size() > 0) {
                    for (Application app : apps) {
                        LOGGER.debug(" validating {}.xml", app.getId());
                        validateApplication(app);
                    }
                } else {
                    LOGGER
                            .debug("KonyAppCache is either null or empty");
                }
            }

        } catch (Exception e) {
            LOGGER.debug("ERROR: Error occurred while validating Global variables {}", e.getMessage());
        }
    }

    /**
     * this method performs loop on each service and calls  
     * <br>loopOverConfigParams(service.getServiceConfig().getServiceConfig()) for each service</br>
     * 
     * @param app application instance
     */
    private void validateApplication(Application app) {

        Services services = app.getServices();
        if (services != null) {
            for (Service service : services.getService()) {
                // Assumes every service has a service config; a null one throws and ends the whole
                // scan in the catch above.
                loopOverConfigParams(service.getServiceConfig()
                        .getServiceConfig());
            }
        }
    }

    /**
     * This method checks for preprocessor,postProcessor and urlprovider config and 
     * invokes validateProcessor(configParam.getValue()) for it.
     * If it is a scrapper service then ignore the class
     * 
     * @param configParams list of ConfigParam obtained from services of an application
     */
    private void loopOverConfigParams(ArrayList<ConfigParam> configParams) {

        if (configParams != null) {
            for (ConfigParam configParam : configParams) {
                // Empty values and classes already scanned are skipped before the name is looked
                // at.
                if (StringUtils.isNotEmpty(configParam.getValue()) &&  !classesList.contains(configParam.getValue())) {
                    if (PREPROCESSOR.equalsIgnoreCase(configParam.getName()) ||
                        POSTPROCESSOR.equalsIgnoreCase(configParam.getName()) ||
                        URLPROVIDER.equalsIgnoreCase(configParam.getName())) {
                        validateProcessor(configParam.getValue());
                    } else if (CLASSNAME.equalsIgnoreCase(configParam.getName())) {
                        // The scrapper service class is excluded by exact name (ignoring case) and
                        // is never reflected on.
                        if (!SCRAPPERCLASS.equalsIgnoreCase(configParam.getValue())) {
                            validateProcessor(configParam.getValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * This method gets all fields of the processor class named by processorName.
     * Calls validateGlobalFields(fields, processorName) method to validate all the global variables of 
     * this processor class
     * 
     * @param processorName class name from configure param
     */
    private void validateProcessor(String processorName) {

        // Recorded before reflection, so a class that fails to load is not retried for other
        // services.
        classesList.add(processorName);
        Field[] fields = ReflectionUtils.getAllFields(processorName);
        if (fields != null && fields.length > 0) {
            validateGlobalFields(fields, processorName);
        }
    }

    /**
     * This method loops through the global variables of the processorName(which is class name) and calls
     * validateClassName method on each field to check whether a class variable is used of below types
     * com.solvavo.middleware.controller.DataControllerRequest
     * com.solvavo.middleware.controller.DataControllerResponse
     * com.solvavo.middleware.dataobject.Result
     * com.solvavo.middleware.session.Session
     * For these type of variables, we will log a critical warning,
     * for other type of variables, we will log a plain warning.
     * 
     * @param fields  fields of the processor class
     * @param processorName  pre/post processor class name
     */
    private void validateGlobalFields(Field[] fields, String processorName) {

        // Derives the declared type from the field's toString form, which ends with "type
        // owner.name".
        String qualifiedFieldName = null;
        String[] fieldTokens = null;
        String fieldClassName = null;
        if (fields != null) {
            for (Field field : fields) {
                qualifiedFieldName = field.toString();
                fieldTokens = qualifiedFieldName.split(" ");
                // The type is the second-to-last space-separated token, e.g. "private static final
                // org.x.Session com.a.P.s" gives "org.x.Session". Every field is warned on,
                // including static constants.
                fieldClassName = fieldTokens[(fieldTokens.length - 2)];
                validateClassName(fieldClassName, field.getName(), processorName);
            }
        }
    }

    /**
     * This method checks whether field class name equals any one of below types and if it does then a critical
     * warning is logged, else it will warn 'Please do not use global variables instead use method scoped variables 
     * as preprocessor and postprocessor are singleton objects.'
     * com.solvavo.middleware.controller.DataControllerRequest
     * com.solvavo.middleware.controller.DataControllerResponse
     * com.solvavo.middleware.dataobject.Result
     * com.solvavo.middleware.session.Session
     * 
     * @param fieldClassName   field classname
     * @param fieldName  field name
     * @param processorName name of the processor class
     */
    private void validateClassName(String fieldClassName, String fieldName,
            String processorName) {

        if (fieldClassName != null && fieldName != null && 
                processorName != null) {
            // Case-insensitive match against the four request-scoped platform types; any of these
            // gets the critical warning.
            if (fieldClassName.equalsIgnoreCase(REQUEST) || 
                fieldClassName.equalsIgnoreCase(RESPONSE) ||
                fieldClassName.equalsIgnoreCase(RESULT) || 
                fieldClassName.equalsIgnoreCase(SESSION)) {
                    logWarnForGlobalVariableUse(fieldClassName, fieldName, processorName);
            } else {
                LOGGER.warn("WARN: Global variable"
                        + " ({} {})" + " used in "
                        + "{}. Please do not use global variables instead "
                        + "use method scoped variables as preprocessor and postprocessor are singleton objects.", 
                        fieldClassName, fieldName, processorName);
            }
        } else {
            LOGGER.debug("Input params invalid to validateClassName");
        }
    }

    /**
     * Protected so a subclass can change how critical findings are reported.
     */
    protected void logWarnForGlobalVariableUse(String fieldClassName, String fieldName, String processorName) {

        LOGGER.warn("CRITICAL WARNING: Global variable ({} {}) used in {}. "
                + "Please do not create global instance of {} as "
                + "preprocessor and postprocessor are singleton objects.",
                fieldClassName, fieldName, processorName, fieldClassName);
    }

}
