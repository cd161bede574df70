/*
 * Runs a configured Java service for one middleware request. execute builds a config map from the
 * service's configuration and from request and session details, gathers input parameters from the
 * request or the session, and hands both to executeService. executeService gets the service object
 * from JavaServiceFactory by its configured class name, calls it with a three-slot argument array,
 * times the call and casts its answer to Result. Around that core, execute may answer straight
 * from a result cache, runs a pre-processing step that can stop the call, and post-processes and
 * caches a non-null result. The config map, the inputParams map and the Result instance are shared
 * by every step, so values put in early are visible to the pre-processor, the service and the
 * post-processor.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.common.JavaService;
import com.solvavo.middleware.common.JavaService2;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.IServiceOutputHandler;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.ehcache.ResultCache;
import com.solvavo.middleware.ehcache.ResultCacheImpl;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.AnnotationUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Connector that dispatches to classes implementing JavaService or JavaService2; it keeps no
 * per-request fields, so each call works only on its own local maps.
 */
public class JavaConnector implements Connector {
    private static final Logger logger = Logger.getLogger(JavaConnector.class);
    /**
     * Read once when the class loads, so a later change of the logger level does not turn the
     * debug logging below on or off.
     */
    private static final boolean isDebug = logger.isDebugEnabled();

    @Override
    public void setCallingProcessor(Processor processor) {
    }

    /**
     * Returns a cached Result, a Result produced by the service and post-processing, or, when
     * pre-processing stops the call, the Result instance handed to the pre-processor; it returns
     * null when the service produces nothing.
     */
    @Override
    public Result execute(Service service, DataControllerRequest requestInstance, DataControllerResponse responseInstance)
            throws ConnectorInitializationException, ConnectorException {
        if (isDebug)
            MiddlewareUtils.logDebug(logger, "Execute Service Called");

        HashMap<String, Object> config = new HashMap<String, Object>();
        HashMap<String, Object> inputParams = new HashMap<String, Object>();
        Result result = new Result();

        boolean passEncrypted = true;
        // A missing or empty flag means the stored passwords are encrypted; otherwise
        // Boolean.parseBoolean decides, so "TRUE" gives true while "false", "no" or "1" all give
        // false.
        passEncrypted = service.getPasswordEncrypted() != null && service.getPasswordEncrypted().length() != 0
                ? Boolean.parseBoolean(service.getPasswordEncrypted()) : true;

        ArrayList<ConfigParam> cparams = service.getServiceConfig().getServiceConfig();
        for (Iterator<ConfigParam> itr = cparams.iterator(); itr.hasNext();) {
            ConfigParam param = (ConfigParam) itr.next();
            // Only these four exact, case-sensitive names are treated as secrets; a name such as
            // "Password" is copied as stored, without decryption.
            if (param.getName().equals("pwd") || param.getName().equals("proxypwd")
                    || param.getName().equals("password") || param.getName().equals("proxypassword")) {
                if (passEncrypted) {
                    String decodedValue = EncryptDecryptText.decryptText(param.getValue());
                    config.put(param.getName(), decodedValue);
                } else {
                    config.put(param.getName(), param.getValue());
                }
            } else {
                config.put(param.getName(), param.getValue());
            }
        }
        String appId = requestInstance.getParameter("appID");
        String serviceId = service.getId();
        boolean cacheResults = service.isCachable();
        ResultCache rcache = null;

        if (cacheResults) {
            rcache = ResultCacheImpl.getInstance();
            // The key joins the appID request parameter and the service id with a hyphen, e.g.
            // appID "A1" and service "getRates" give "A1-getRates", and a null appID gives
            // "null-getRates". A hit returns at once, skipping session handling, pre-processing,
            // the service call and post-processing.
            if ((rcache != null) && (rcache.retrieveFromCache(appId + "-" + serviceId) != null)) {
                result = (Result) rcache.retrieveFromCache(appId + "-" + serviceId);
                return result;
            }
        }

        // Passing false asks only for an existing session; a missing session is logged here but
        // becomes an error only if a parameter is sourced from the session.
        Session session = requestInstance.getSession(false);
        if (session == null) {
            MiddlewareUtils.logError(logger,
                    "Very rare scenario. Did not find an exisitng session when in scrapping connector for service "
                            + serviceId);
        }

        // May be null; every later use of req checks for that before reading attributes or
        // headers.
        HttpServletRequest req = (HttpServletRequest) requestInstance.getOriginalRequest();

        // Log request specific values.
        if (isDebug) {
            MiddlewareUtils.logDebug(logger, "APP_ID " + requestInstance.getParameter("appID"));
            MiddlewareUtils.logDebug(logger, "SERVICE_ID " + requestInstance.getParameter("serviceID"));
            if (session != null) {
                if ("sms".equals(requestInstance.getParameter("channel"))) {
                    MiddlewareUtils.logDebug(logger,
                            "REQUEST_ID " + requestInstance.getAttribute("requestID"));
                    MiddlewareUtils.logDebug(logger, "SESSION_ID " + session.getId());
                } else {
                    if ((req != null) && (req.getAttribute("requestID") != null)) {
                        MiddlewareUtils.logDebug(logger, "REQUEST_ID " + req.getAttribute("requestID"));
                    } else {
                        MiddlewareUtils.logDebug(logger, "REQUEST_ID is null");
                    }

                    MiddlewareUtils.logDebug(logger, "SESSION_ID " + session.getId());
                    MiddlewareUtils.logDebug(logger,
                            "DEVICE_ID " + session.getAttribute("deviceID"));
                    MiddlewareUtils.logDebug(logger,
                            "DEVICE_WIDTH " + session.getAttribute("deviceWidth"));
                    MiddlewareUtils.logDebug(logger,
                            "DEVICE_HEIGHT " + session.getAttribute("deviceHeight"));

                    if ((req != null) && (req.getHeader("user-agent") != null)) {
                        MiddlewareUtils.logDebug(logger, "USER_AGENT " + req.getHeader("user-agent"));
                    } else {
                        MiddlewareUtils.logDebug(logger, "USER_AGENT is null");
                    }

                }
            }
            MiddlewareUtils.logDebug(logger,
                    "CHANNEL " + requestInstance.getParameter("channel"));
        }

        // Added applicationID to config
        config.put("appID", requestInstance.getParameter("appID"));

        config.put("serviceID", serviceId);

        // SMS requests take the request id from the controller request itself and add no device
        // details; other channels read the request id from the servlet request and copy device
        // data and the user agent from the session.
        if ("sms".equals(requestInstance.getParameter("channel"))) {
            config.put("requestID", requestInstance.getAttribute("requestID"));
            if (session != null) {
                config.put("SESSIONID", session.getId());
            }
        } else {
            if (req != null) {
                config.put("requestID", req.getAttribute("requestID"));
            }

            if (session != null) {
                config.put("SESSIONID", session.getId());
                // The deviceID session attribute must be an Integer and the width and height
                // attributes must be Strings, or these casts throw ClassCastException; absent
                // attributes are left out of config.
                Integer deviceID = (Integer) session.getAttribute("deviceID");
                if (deviceID != null) {
                    config.put("deviceID", session.getAttribute("deviceID"));
                }
                String dWidth = (String) session.getAttribute("deviceWidth");
                if (dWidth != null) {
                    config.put("deviceWidth", dWidth);
                }
                String dHeight = (String) session.getAttribute("deviceHeight");
                if (dHeight != null) {
                    config.put("deviceHeight", dHeight);
                }
                if (req != null) {
                    String useragent = req.getHeader("user-agent");
                    if (useragent != null) {
                        config.put("useragent", useragent);
                    }
                }

            }

        }

        config.put("channel",
                requestInstance.getParameter("channel"));

        // check memcache is enabled or not

        if (EnvironmentFactory.getEnvironment().isMemCacheEnabled()) {
            // Put into inputParams before the declared parameters are read, so a declared
            // parameter also named cacheid replaces this value.
            String cacheId = (String) requestInstance.getAttribute("cacheid");
            if (isDebug)
                MiddlewareUtils.logDebug(logger, "Cacheid provided form middleware to scraper as a input param " + cacheId);
            inputParams.put("cacheid", cacheId);
        }

        ArrayList<Param> params = service.getServiceInput().getParams();
        if (params != null) {
            int size = params.size();
            if (isDebug)
                MiddlewareUtils.logDebug(logger, "Param Size : " + size);
            // Each declared parameter goes into inputParams under its own name, so a duplicate
            // name keeps the value of its last occurrence; an absent request parameter is stored
            // as null.
            for (int i = 0; i < size; i++) {
                Param param = (Param) params.get(i);
                String source = param.getSource();
                String paramName = param.getName();
                if (isDebug)
                    MiddlewareUtils.logDebug(logger, "Param Source : " + source + " Name: " + paramName);
                // A null, blank or "request" source reads the value from the request parameters,
                // "session" reads a session attribute, and any other source stops the whole call
                // with error 7001.
                if ((source == null) || (source.trim().length() == 0) || ("request".equals(source))) {
                    String paramValue = requestInstance.getParameter(paramName);
                    if (isDebug) {
                        // Parameters listed by MiddlewareValidationListener are masked in debug
                        // output; for session values the masking applies only to String
                        // attributes.
                        if (MiddlewareValidationListener.getKeyList().contains(paramName)) {
                            MiddlewareUtils.logDebug(logger, "Param Value : " + MiddlewareUtils.maskString(paramValue));
                        } else {
                            MiddlewareUtils.logDebug(logger, "Param Value : " + paramValue);
                        }
                    }
                    inputParams.put(paramName, paramValue);
                } else if ("session".equals(source)) {
                    if (session == null) {
                        MiddlewareUtils.logError(logger,
                                "Error Code: MW6000: Session expired or doesnt exist where as source is mentioned as session for the param - "
                                        + paramName);
                        // Thrown before anything is invoked, so neither pre-processing nor the
                        // service call happens when a session-sourced parameter has no session to
                        // read from.
                        throw new ConnectorException(service.getServiceType(), "6000",
                                "Session expired or doesnt exist where as source is mentioned as session " + paramName
                                        + "  for service " + serviceId);
                    }
                    Object paramValue = session.getAttribute(paramName);
                    if (isDebug) {
                        if (MiddlewareValidationListener.getKeyList().contains(paramName)
                                && session.getAttribute(paramName) instanceof String) {
                            MiddlewareUtils.logDebug(logger,
                                    "Param Value : " + MiddlewareUtils.maskString((String) paramValue));
                        } else {
                            MiddlewareUtils.logDebug(logger, "Param Value : " + paramValue);
                        }
                    }
                    inputParams.put(paramName, paramValue);
                } else {
                    MiddlewareUtils.logError(logger, "MW7001: Invalid source type " + source + " for param " + param
                            + " while preparing request for scraping service.");
                    throw new ConnectorException("javaConnector", "7001",
                            "Invalid source to the param" + paramName + " for service " + serviceId);
                }
            }
        }
        // The pre-processor sees the finished config and input maps and may change them; a false
        // answer skips the service, post-processing and caching.
        boolean excuteService = PreProcessUtils.execute(config, inputParams, requestInstance, responseInstance, result);

        if (excuteService) {
            result = executeService(service, requestInstance, responseInstance, config, inputParams, result);

            // A null result, for example from a class that is neither JavaService nor
            // JavaService2, skips post-processing and caching and is returned as null.
            if (result != null) {

                result = PostProcessUtils.execute(config, result, requestInstance, responseInstance);

                // A missing or empty duration is passed to the cache as -1; any other value must
                // parse as an int, or NumberFormatException is thrown after the service has
                // already run. A later cache hit returns this post-processed result, not the raw
                // one.
                int cacheduration = (service.getCacheduration() != null) && (service.getCacheduration().length() != 0)
                        ? Integer.parseInt(service.getCacheduration()) : -1;
                if (cacheResults && (rcache != null)) {
                    rcache.insertIntoCache(appId + "-" + serviceId, result, cacheduration);
                }
            }
        }
        return result;
    }

    /**
     * 
     * @param service
     *            {@link Service} to be executed
     * @param requestInstance
     * @param responseInstance
     * @param config
     *            config parameter map
     * @param inputParams
     *            input parameters map
     * @param result
     *            result object instance
     * @return execution result
     * @throws ConnectorException
     * @throws ConnectorInitializationException
     */
    protected Result executeService(Service service, DataControllerRequest requestInstance,
            DataControllerResponse responseInstance, HashMap<String, Object> config, HashMap<String, Object> inputParams,
            Result result) throws ConnectorException, ConnectorInitializationException {

        // Expects config to hold className and methodName from the service configuration; a class
        // name the factory cannot serve leads to error 8018, whether the lookup throws or returns
        // null.
        String serviceId = service.getId();
        String methodName = (String) config.get("methodName");
        String className = (String) config.get("className");
        if (isDebug)
            MiddlewareUtils.logDebug(logger, "class name : " + className + " method name : " + methodName);
        Object jService = null;

        try {
            jService = getService(className);
        } catch (Exception ex) {
            MiddlewareUtils.maskTrace(ex.getMessage(), ex);
            throw new ConnectorException("Java Connector", "8018",
                    "Unable to instantiate Object " + className + " for the given Java service " + serviceId);
        }
        if (jService == null) {
            MiddlewareUtils.logError(logger, "Unable to create object for classname:" + className);
            throw new ConnectorException("Java Connector", "8018",
                    "Unable to instantiate Object " + className + " for the given Java service " + serviceId);
        }
        // Services receive config, inputParams and a third map they can write to; its
        // serviceExecTime entry starts empty so that the service can report its own execution
        // time.
        Object[] inParams = new Object[3];
        inParams[0] = config;
        inParams[1] = inputParams;
        HashMap<String, String> outParams = new HashMap<String, String>();
        outParams.put("serviceExecTime", "");
        inParams[2] = outParams;
        Object resultObj = null;

        Long serviceTime = null;
        Long startTime = System.currentTimeMillis();
        try {
            // A class implementing both interfaces is called as JavaService; one implementing
            // neither is never called and leaves resultObj null.
            if (jService instanceof JavaService) {
                resultObj = ((JavaService) jService).invoke(methodName, inParams);
            } else if (jService instanceof JavaService2) {
                resultObj = ((JavaService2) jService).invoke(methodName, inParams, requestInstance, responseInstance);
            }

            serviceTime = System.currentTimeMillis() - startTime;
            String strTimeTaken = null;
            outParams = (HashMap<String, String>) inParams[2];
            strTimeTaken = outParams.get("serviceExecTime");
            // Use the execution time reported by the service when it is numeric
            if (StringUtils.isBlank(strTimeTaken) == false && StringUtils.isNumeric(strTimeTaken)) {
                // Only an all-digit string replaces the measured wall time, e.g. "120" sets 120 ms
                // while "12.5" or "-3" keep the measured value.
                serviceTime = Long.parseLong(strTimeTaken);
            }
            if (isDebug)
                MiddlewareUtils.logDebug(logger, "Execution Times :Total=" + serviceTime + ",Service=" + serviceTime);

        } catch (Exception ex) {
            // Exception post-processing gets the Result instance passed in, not an answer from the
            // service, and the original exception is replaced by error 8004 after its trace is
            // masked.
            AnnotationUtils.callPostProcessorOnException(requestInstance, responseInstance, config, result, inputParams, ex);
            serviceTime = System.currentTimeMillis() - startTime;
            MiddlewareUtils.maskTrace("operation cannot be invoked " + className + " and method " + methodName, ex);
            throw new ConnectorException("Java Connector", "8004",
                    "Error occurred while invoking Java Service " + serviceId);
        } finally {

            // Runs on success and on failure, so the recorded time and the log service entry also
            // cover failed calls.
            MiddlewareUtils.updateServiceTimeToRequest(requestInstance, serviceTime, service.getId());

            KonyAppFactory.getLogService().logService(requestInstance, JavaConnector.class.getCanonicalName(),
                    (serviceTime) + "");
        }

        if (resultObj == null) {
            MiddlewareUtils.logError(logger,
                    serviceId + " returned with null object, please create 'Result' object and return.");
        }
        // A null resultObj casts without error and is returned as null; a non-Result object raises
        // ClassCastException, which is reported as error 8008.
        try {
            result = (Result) resultObj;
        } catch (ClassCastException ex) {
            MiddlewareUtils.logError(logger,
                    "Invalid Result object returned on method invocation : " + className + "/" + methodName, ex);
            throw new ConnectorException("Java Connector", "8008",
                    "Invalid Result object returned on invoking Java Service " + serviceId, ex);

        }
        return result;
    }

    /**
     * Returns the service object for the given class name, taken from the factory.
     */
    protected Object getService(String className) throws Exception {

        return getServicefromFactory(className);
    }

    /**
     * Looks up the object through the JavaServiceFactory singleton; a null answer is logged and
     * passed back, and executeService turns it into error 8018.
     */
    protected Object getServicefromFactory(String className) throws Exception {

        JavaServiceFactory jsf = JavaServiceFactory.getInstance();
        Object jService = jsf.getService(className);

        if (jService == null) {
            MiddlewareUtils.logError(logger, className + ": Class Not Found in library PATH");
        }
        return jService;

    }

    protected IServiceInputHandler getInputHandler() {
        return null;
    }

    protected IServiceOutputHandler getOutputHandler() {
        return null;
    }

}
