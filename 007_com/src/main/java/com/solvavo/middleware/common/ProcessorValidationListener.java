/*
 * Scans every application in KonyAppCache at web-application start-up and uses reflection to warn
 * about fields in the classes its services name. Those classes are pre-processors,
 * post-processors, URL providers and service classes. Control runs from contextInitialized to
 * validateApplication for each app, loopOverConfigParams for each service, validateProcessor for
 * each class name, then validateGlobalFields and validateClassName for each field. Fields typed as
 * the controller request, response, result or session get a critical warning; other fields get a
 * general one. The static classesList makes each class name be inspected at most once, and the
 * listener only logs.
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
 * This listener reads the global variables in the processor and generates warning message into
 * console
 *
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
     * Static and only ever added to, so a class name handled for one application is skipped for
     * every later application in this class loader.
     */
    private static List<String> classesList = new ArrayList<String>();

    @Override
    public void contextDestroyed(ServletContextEvent arg0) {
    }

    @Override
    public void contextInitialized(ServletContextEvent arg0) {
        Set<Application> apps = null;
        KonyAppCache appCache = null;

        // Any Exception, even from one bad application, stops the rest of the scan and is logged
        // only at debug level, so it never reaches the container.
        try {
            appCache = KonyAppCache.getInstance();
            if (appCache != null) {
                apps = appCache.getAllApps();
                // A null KonyAppCache instance skips the scan with no message; the debug message
                // covers only a null or empty app set.
                if (apps != null && apps.size() > 0) {
                    for (Application app : apps) {
                        LOGGER.debug(" validating " + app.getId() + ".xml");
                        validateApplication(app);
                    }
                } else {
                    LOGGER.debug("KonyAppCache is either null or empty");
                }
            }

        } catch (Exception e) {
            LOGGER.debug(
                    "ERROR: Error occured while validating Global variables " + e.getMessage());
        }

    }

    /**
     * This method fetches services from Application object and does deep dive validation
     * 
     * @param app
     *            - Application object
     */
    private void validateApplication(Application app) {
        Services services = null;
        Service[] allServices = null;
        ArrayList<ConfigParam> configParams = null;

        services = app.getServices();

        if (services != null) {
            allServices = services.getServiceArray();

            if (allServices != null && allServices.length > 0) {
                for (Service service : allServices) {
                    // Each service is expected to have a service config; a null one throws
                    // NullPointerException, which is caught in contextInitialized and ends the
                    // scan.
                    configParams = service.getServiceConfig().getServiceConfig();
                    loopOverConfigParams(configParams);
                }
            }
        }

    }

    /**
     * This method parses the configParams to filter out properties which has preprocessor
     * postprocessor andclassname as name
     * 
     * @param configParams
     */
    private void loopOverConfigParams(ArrayList<ConfigParam> configParams) {

        if (configParams != null) {
            for (ConfigParam configParam : configParams) {
                // Values are read without a null check. An empty value, or one already in
                // classesList, is skipped before any name is matched.
                if (!configParam.getValue().equals("")
                        && !classesList.contains(configParam.getValue())) {
                    // Filtering preprocessor, postprocessor and url provider
                    if (configParam.getName().equalsIgnoreCase(PREPROCESSOR)
                            || configParam.getName().equalsIgnoreCase(POSTPROCESSOR)
                            || configParam.getName().equalsIgnoreCase(URLPROVIDER)) {
                        // Parameter names are matched ignoring case, so "PreProcessorName" counts
                        // the same as "preprocessorname".
                        validateProcessor(configParam.getValue());
                    }
                    // Filtering class names, except the scrapper service
                    if (configParam.getName().equalsIgnoreCase(CLASSNAME)) {
                        // The scrapper service class is excluded from the field checks by its
                        // exact name, ignoring case.
                        if (!configParam.getValue().equalsIgnoreCase(SCRAPPERCLASS)) {
                            validateProcessor(configParam.getValue());
                        }
                    }
                }

            }
        }
    }

    /**
     * This method extracts the fields from the given preprocessor and postprocessor from Java
     * Reflection
     * 
     * @param processorName
     *            - Preprocessor and Postprocessor
     */
    private void validateProcessor(String processorName) {

        // The name is recorded before reflection, so it counts as handled whatever getAllFields
        // returns.
        classesList.add(processorName);

        Field[] fields = ReflectionUtils.getAllFields(processorName);

        if (fields != null && fields.length > 0) {
            validateGlobalFields(fields, processorName);
        }
    }

    /**
     * This method extracts the class type of the global variable and just validate with few exal=mpt
     * 
     * @param fields
     * @param processorName
     *            - Preprocessor and Postprocessor
     */
    private void validateGlobalFields(Field[] fields, String processorName) {
        String qualifiedFieldName = null;
        String[] fieldTokens = null;
        String fieldClassName = null;

        if (fields != null) {
            for (Field field : fields) {
                // Field.toString gives modifiers, then the declared type, then the owner and field
                // name, separated by spaces. For example, "private
                // com.solvavo.middleware.dataobject.Result a.b.Pre.result" has the type as its
                // second-to-last token.
                qualifiedFieldName = field.toString();
                fieldTokens = qualifiedFieldName.split(" ");
                fieldClassName = fieldTokens[fieldTokens.length - 2];
                validateClassName(fieldClassName, field.getName(), processorName);
            }
        }
    }

    /**
     * This method handles the filtering of the class name
     * 
     * @param fieldClassName
     * @param fieldName
     * @param processorName
     *            - Preprocessor and Postprocessor
     */
    private void validateClassName(String fieldClassName, String fieldName, String processorName) {

        if (fieldClassName == null || fieldName == null || processorName == null) {
            LOGGER.debug("Input params invalid to validateClassName");
            return;
        }

        // Only the exact fully qualified names match, ignoring case; a subtype of these classes
        // falls to the general warning.
        if (fieldClassName.equalsIgnoreCase(REQUEST)
                || fieldClassName.equalsIgnoreCase(RESPONSE)
                || fieldClassName.equalsIgnoreCase(RESULT)
                || fieldClassName.equalsIgnoreCase(SESSION)) {
            logWarnForGlobalVariableUse(fieldClassName, fieldName, processorName);
        } else {
            // Any other type name, primitives included, gets this general warning.
            LOGGER.warn(new StringBuilder().append("WARN: Global variable {").append(fieldClassName)
                    .append(" ").append(fieldName).append("} used in ").append(processorName)
                    .append(". Please do not use global variables instead use method scoped")
                    .append(" variables as preprocessor and postprocessor are singleton objects.").toString());
        }
    }

    /**
     * Method log warning message on console when request, response, result or session is created
     * as field instance.
     */
    protected void logWarnForGlobalVariableUse(String fieldClassName, String fieldName, String processorName) {
        // The same type name fills both the first and the last %s; the method is protected, so a
        // subclass can change how the critical case is reported.
        LOGGER.warn(String.format("CRITICAL WARNING: Global variable {%s %s) used in %s. "
                + "Please do not create global instance of %s as preprocessor and postprocessor are singleton objects.", fieldClassName, fieldName, processorName, fieldClassName));
    }
}
