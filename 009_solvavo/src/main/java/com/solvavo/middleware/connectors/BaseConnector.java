/*
 * Runs one configured service call from start to finish. It builds a config map from the service's
 * parameters, decrypting password-type values unless the service marks them as plain. It returns a
 * cached Result when caching applies; otherwise the subclass's input handler builds the input map,
 * message and headers, a pre-processor may veto the call, and the endpoint URL is resolved before
 * a DataProvider sends the request. The subclass's output handler then fills the Result, which
 * goes through the post-processor and may be cached. URL and data providers are created by class
 * name through reflection and kept in static maps, keyed by that name and shared by every
 * connector instance.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.common.DataProvider;
import com.solvavo.middleware.common.DefaultDataProvider;
import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.common.URLProvider;
import com.solvavo.middleware.common.URLProvider2;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.IServiceOutputHandler;
import com.solvavo.middleware.connectors.logservice.LogService;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.ehcache.ResultCache;
import com.solvavo.middleware.ehcache.ResultCacheImpl;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.TemplateParam;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base implementation of a Connector.
 *
 */
public abstract class BaseConnector implements Connector {

    private static final Logger logger = Logger.getLogger(BaseConnector.class);
    /**
     * Read once when the class loads, so changing the log level later does not switch the debug
     * blocks below on or off.
     */
    private static final boolean isDebug = logger.isDebugEnabled();
    /**
     * Maps a provider class name to the single instance reused by every later call with that name;
     * the maps are written only inside a lock on the map itself.
     */
    private static final Map<String, URLProvider> urlProviderMap = new HashMap<String, URLProvider>();
    private static final Map<String, URLProvider2> urlProviderMap2 = new HashMap<String, URLProvider2>();
    private static final Map<String, DataProvider> dataProviderMap = new HashMap<String, DataProvider>();
    /**
     * Used whenever the "dataprovider" entry is blank or cannot be turned into a usable instance.
     */
    private static final DefaultDataProvider defaultDataProvider = new DefaultDataProvider();

    /** String Constant for endpoint url key. */
    protected static final String ENDPOINTURL = "endpointUrl";
    protected static final String REQUEST_CONST = "request";
    protected static final String CONTENT_TYPE = "text/xml";

    /**
     * The processor is ignored; nothing in this class keeps a reference to it.
     */
    @Override
    public void setCallingProcessor(Processor processor) {
    }
    /**
     * Executes the Given Service
     */
    @Override
    public Result execute(Service service, DataControllerRequest request, DataControllerResponse response) throws ConnectorInitializationException, ConnectorException {

        if (isDebug) logger.debug("BaseConnector - START TIME (ms): " + System.currentTimeMillis());

        // Holds every config parameter by name, and is passed to the handlers, pre- and
        // post-processors and providers. A repeated name keeps the value of its last occurrence.
        HashMap configMap = new HashMap();
        Result result = new Result();

        //get password encryted flag
        boolean passEncrypted=true;
        // A null or empty flag counts as encrypted. Otherwise parseBoolean decides, so "TRUE"
        // gives true, but "false", "yes" or any other text gives false and the values are stored
        // as given.
        passEncrypted=(service.getPasswordEncrypted()!=null && service.getPasswordEncrypted().length()!=0)?Boolean.parseBoolean(service.getPasswordEncrypted()):true;


        ArrayList<ConfigParam> cparams = service.getServiceConfig()
            .getServiceConfig();
        Iterator itr = cparams.iterator();
        for (;itr.hasNext();) {
            ConfigParam param = (ConfigParam)itr.next();
					// Only these four names are treated as secrets, and the match is exact and
					// case-sensitive, so "Password" would be stored without decryption.
					if(param.getName().equals("pwd")||
							param.getName().equals("proxypwd")||
							param.getName().equals("password")||
							param.getName().equals("proxypassword")){
						if(passEncrypted){
							String decodedValue = EncryptDecryptText.decryptText(param.getValue());
							configMap.put(param.getName(), decodedValue);
						}
						else{
							configMap.put(param.getName(), param.getValue());
						}
					}else{
						configMap.put(param.getName(), param.getValue());
					}
        }


        // The cache key joins the app id and service id, e.g. "A1" and "S9" give "A1-S9". If the
        // request parameter is null, Java concatenation writes the word "null" into the key.
        String appId = request.getParameter("appID");
        String serviceId = service.getId();
        boolean cacheResults = service.isCachable();
        ResultCache rcache = null;
        // On a cache hit the method returns before the endpoint check, so no pre-processing, call,
        // output handling or post-processing happens.
        if (cacheResults) {
            rcache = ResultCacheImpl.getInstance();
            if (rcache != null
                && rcache.retrieveFromCache(appId + "-" + serviceId) != null) {
                result = (Result)rcache.retrieveFromCache(appId + "-"
                    + serviceId);
                return result;
            }
        }
        // A blank or missing endpointUrl sends control to the else branch, which throws
        // ConnectorInitializationException with code 9106.
        String endpointUrlStr = (String)configMap.get(ENDPOINTURL);
        if (endpointUrlStr != null && endpointUrlStr.trim().length() != 0) {
            IServiceInputHandler wsinput = getInputHandler();
            IServiceOutputHandler wsoutput = getOutputHandler();
            try {
                final String httpMethod = (String)configMap.get("http.method");
                if(MWConstants.HTTP_METHODS.PUT.equals(httpMethod)){
                    String fileMessage = "";
                    ArrayList<TemplateParam> tempParams = service.getServiceInput().getTemplateParams();
                    if(tempParams.size() > 0) {
                        TemplateParam param = (TemplateParam)tempParams.get(0);
                        fileMessage = param.getValue();
                    }
                    if(StringUtils.isNotBlank(fileMessage)) {
                        endpointUrlStr += "?"+fileMessage;
                    }
                }
                //getting the InputMap
				Map<String, Object> inputMap = wsinput.getInputMap(request, configMap, service, endpointUrlStr);

                if (isDebug) {
                    StringBuilder buf = new StringBuilder(); 
                    Iterator keyIterator = inputMap.keySet().iterator(); 
                    while (keyIterator.hasNext()) { 
                        String key = (String) keyIterator.next(); 
                        // Values of keys in the validation listener's key list are masked in the
                        // log; all other input values are printed as they are.
                        if(MiddlewareValidationListener.getKeyList().contains(key)) {
                            buf.append(" " + key).append(" = ").
                            append(MiddlewareUtils.maskString(String.valueOf(inputMap.get(key)))); 
                        }
                        else {
                            buf.append(" " + key).append(" = ").append(inputMap.get(key)); 
                        }
                    } 
                    logger.debug("Inputmap:" + buf.toString()); 
                    buf.delete(0, buf.length()); 
                }

                //Execute Pre Processor
                //reject the service dynamically if required.
                boolean executeService = PreProcessUtils.execute(configMap,
                    inputMap, request, result);

                //Building the Endpoint URL from Config Params & Input Params
                endpointUrlStr = ConnectorUtils.buildEndPointURL(endpointUrlStr,
                    request, inputMap, configMap);
                if (isDebug) logger.debug("Endpoint URL :" + endpointUrlStr);

                // The URL provider named in the config gets the last word on the URL; with no
                // provider, or on any failure, the URL built above is kept.
                endpointUrlStr = getURL(endpointUrlStr, service, configMap, request, inputMap);

                if (isDebug) logger.debug("Endpoint URL after URL Provider:" +
                    endpointUrlStr);
                if (executeService) {
                    String message = wsinput.getMessage(request, inputMap,
                        configMap, service);
                    Map<String, String> headerMap = wsinput.getHeaders(request,
                        configMap, service);

                    // Masking works by text replacement: each occurrence of a sensitive input
                    // value in the message is replaced with five asterisks before logging.
                    if (isDebug && message != null ) {
                        String debugValue = message;
                        Iterator tokenIterator = MiddlewareValidationListener.getKeyList().iterator();
                        while(tokenIterator.hasNext()) {
                            String token = (String)tokenIterator.next();
                            if(inputMap.get(token) != null) {
                                String cseq = String.valueOf(inputMap.get(token));
                                debugValue = debugValue.replace(cseq, "*****");
                            }
                        }
                        logger.debug("Request Message is " + debugValue);
                    }

                    //populate files to upload to the server
                    List<File> filesToUpload = new ArrayList<File>();
                    // Any input value that is a File object is handed to the data provider for
                    // upload, whatever its key.
                    for (String key : inputMap.keySet()) {
                        if (inputMap.get(key) instanceof File) {
                            filesToUpload.add((File) inputMap.get(key));
                        }
                    }

                    // The measured time covers only the data provider's execute, not input or
                    // output handling.
                    long startTime = System.currentTimeMillis();
                    DataProvider dataProvider = getDataProvider(configMap);
                    dataProvider.execute(endpointUrlStr, request, response, message, headerMap, filesToUpload, configMap);
                    long serviceTime = System.currentTimeMillis() - startTime;
                    //update the request with time taken to execute the service
                    MiddlewareUtils.updateServiceTimeToRequest(request, serviceTime, service.getId());
                    LogService.logService(request, "com.solvavo.middleware.connectors.BaseConnector", "" + serviceTime);

                    // The output handler fills the same Result instance that is then
                    // post-processed.
                    wsoutput.processOutput(service, request, response, result);
                    //Execute Post Processor
                    if (result != null) {
                        // The post-processor may return a different object, and that returned
                        // object is what gets cached and returned.
                        result = PostProcessUtils.execute(configMap, result,request);
                        //Add result to cache if caching is enabled

                        int cacheduration = (service
                            .getCacheduration() != null
                            && service
                            .getCacheduration().length() != 0) ? Integer
                            .parseInt(service.getCacheduration()) : -1;
                        // The cache duration is -1 when the service has none. Non-numeric text
                        // makes parseInt throw, and that surfaces through the generic catch as
                        // error 9109.
                        if (cacheResults && rcache != null) {
                            rcache.insertIntoCache(appId + "-" + serviceId, result,
                                cacheduration);
                        }
                    }

                }
            } catch (ConnectorException ex) {
                // A ConnectorException keeps its error code and message, with the source changed
                // to "BaseConnector". Any other exception becomes code 9109 with a generic
                // message; the detail goes only to maskTrace.
                MiddlewareUtils.maskTrace(ex.getMessage(), ex);
                throw new ConnectorException("BaseConnector", ex.getErrorCode(), ex.getMessage());
            } catch (Exception ex) {
                MiddlewareUtils.maskTrace("MW9109: Unable to open connection for the serviceId: " + serviceId, ex);
                throw new ConnectorException("BaseConnector", "9109",
                    "Unable to open connection for the given service.");
            }
            if (isDebug) logger.debug("BaseConnector - END TIME before JSON Conversation(ms): " + System.currentTimeMillis());

            return result;
        } else {
            logger.error(
                "Connector configuration problem. Mandatory parameters are missing");
            // This is reached only when endpointUrl is null or blank after trimming.
            throw new ConnectorInitializationException("9106", "Connector Configuration Problem. " + ENDPOINTURL + " is null");        }
    }


	/**
	 * Resolves the endpoint URL through the configured URL provider, if any
	 * 
	 * @param url the endpoint URL
	 * @param config the service configuration
	 * @return the resolved URL, or the given URL when no provider applies
	 */
	private String getURL(String url, Service service, Map config, DataControllerRequest request, Map inputMap) {
		// The "urlprovider" entry names a class. A URLProvider receives the URL and the request; a
		// URLProvider2 also receives the service, the config and the input map. Any other type, or
		// a blank name, leaves the URL unchanged.
		final String urlProviderName = (String) config.get("urlprovider");
		try {
			if (urlProviderName != null
					&& urlProviderName.trim().length() > 0) {
				Object object = getInstance(urlProviderName);
				if (object != null && object instanceof URLProvider) {
					// The check and the insert happen under the lock so that only one instance per
					// name is stored; the read that follows relies on entries never being removed.
					synchronized (urlProviderMap) {
						if (!urlProviderMap.containsKey(urlProviderName)) {
							final URLProvider urlProvider = (URLProvider) getInstance(urlProviderName);
							if (urlProvider != null) {
								urlProviderMap.put(urlProviderName, urlProvider);								
							}
						}
					}
					if (urlProviderMap.containsKey(urlProviderName)) {
						final URLProvider urlProvider = urlProviderMap.get(urlProviderName);
						url = urlProvider.execute(url, request);
					}
				} else if (object != null && object instanceof URLProvider2) {
					synchronized (urlProviderMap2) {
						if (!urlProviderMap2.containsKey(urlProviderName)) {
							final URLProvider2 urlProvider2 = (URLProvider2) object;
							if (urlProvider2 != null) {
								urlProviderMap2.put(urlProviderName, urlProvider2);								
							}
						}
					}
					if (urlProviderMap2.containsKey(urlProviderName)) {
						final URLProvider2 urlProvider2 = urlProviderMap2.get(urlProviderName);
						url = urlProvider2.execute(url, service, config, request, inputMap);
					}
				}
			}
		} catch (Exception ex) {
			MiddlewareUtils.maskTrace(ex.getMessage(), ex);
		}
		return url;
	}
	
	/**
	 * Get the data provider from configuration
	 * 
	 * @param config
	 * @return the configured data provider, or the default one
	 */
	private DataProvider getDataProvider(Map config) {		
		// The "dataprovider" entry names a DataProvider class, which is instantiated on first use
		// and then shared.
		final String dataProviderClazz = (String) config.get("dataprovider");
		try {
			if (dataProviderClazz != null
					&& dataProviderClazz.trim().length() > 0) {
				synchronized (dataProviderMap) {
					if (!dataProviderMap.containsKey(dataProviderClazz)) {
						// If the class exists but is not a DataProvider, the cast throws. The
						// outer catch handles it, nothing is cached, and the default provider is
						// used, so that class is retried on every call.
						final DataProvider dataProvider = (DataProvider) getInstance(dataProviderClazz);
						if (dataProvider != null) {
							dataProviderMap.put(dataProviderClazz, dataProvider);								
						}
					}
				}
				// This check fails only when getInstance returned null, in which case the default
				// provider is used.
				if (dataProviderMap.containsKey(dataProviderClazz)) {
					return dataProviderMap.get(dataProviderClazz);				
				}	
			}			
		} catch (Exception ex) {	
			MiddlewareUtils.maskTrace(ex.getMessage(), ex);
		}
		return defaultDataProvider;
	}
	
	/**
	 * Gets an instance of this class
	 *
	 * @param className The className
	 * @return an instance of the named class, or null if it cannot be created
	 */
	private static Object getInstance(String className) {
		Object object = null;
		try {
			// The class must be loadable by name and have an accessible no-argument constructor.
			// Each call creates a new instance; the maps above are what make the instances shared.
			Class cls = Class.forName(className);
			if (cls != null) {
				object = cls.newInstance();
			}
		} catch (ClassNotFoundException ex) {
			logger.error("Cannot load class" + className);
		} catch (InstantiationException ex) {
			logger.error("Cannot instantiate class" + className);
		} catch (IllegalAccessException ex) {
			logger.error("Cannot instantiate class" + className);
		} catch (ClassCastException ex) {
			logger.error("Cannot cast instance of" + className + " to URLProvider");
		}
		return object;
	}
    /**
     * This abstract method will get the input handler.
     * @return IServiceInputHandler It returns the InputHandler
     */
    protected abstract IServiceInputHandler getInputHandler();

    /**
     * This abstract method will return the OutputHandler
     * @return IServiceOutputHandler It returns the OutputHandler
     */
    protected abstract IServiceOutputHandler getOutputHandler();
}
