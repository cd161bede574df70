/*
 * Applies log4j logger levels at runtime, one logger at a time or in bulk from a map.
 * LoadLogLevelFromS3 reads a JSON object from the S3 bucket, turns it into a map of logger name to
 * level name, and passes it to changeBatchLogLevels. That method calls changeLogLevels once per
 * entry. changeLogLevels sets the root logger or an existing named logger, and only warns for
 * names it does not know.
 */
package com.solvavo.middleware.cloud;

import com.amazonaws.services.s3.iterable.S3Objects;
import com.solvavo.middleware.common.MiddlewareValidationListener;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import log4jwebtracker.logging.LoggingUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class S3LoggerUtils {
	
	
	private static final Logger logger = Logger.getLogger(S3LoggerUtils.class);
	/**
	 * Read once when the class loads, so later level changes, including those made here, do not
	 * change which of the guarded debug calls run.
	 */
	private static final boolean isDebug=logger.isDebugEnabled();
	
	public static String LOG_LEVELS = "/loglevel/";
	public static String LOG_LEVEL_FILE = "_loglevel.json";

	
	public static void changeLogLevels(String loggerName, String loggerLevel)
    {
		List loggers = LoggingUtils.getLoggers();
		if (isDebug) {
		   logger.debug("In KonyLogs : " + loggerName + " : " + loggerLevel);
		}	
		// Only the exact, case-sensitive name "root" selects the root logger.
		if(loggerName.equals("root"))
      	{
			 // log4j's toLevel(String) falls back to DEBUG when the text is not a known level
			 // name.
			 Level level = Level.toLevel(loggerLevel);
			 Logger root = LogManager.getRootLogger();
			 
			 synchronized (root) 
			 {
				 root.setLevel(level);
			 }
		     if (isDebug) 
		     {
		         logger.debug(loggerName + '=' + level.toString());
		     }
		         
       	}
      	else if(LoggingUtils.contains(loggers,loggerName))
       	{
       		 Level level = Level.toLevel(loggerLevel);
       		 Logger logg = LogManager.getLogger(loggerName);
        
       		 synchronized(logg)
        	 {
       			 logg.setLevel(level);
        	 }
        	 if (logger.isDebugEnabled()) 
        	 {
        		 logger.debug(loggerName + '=' + level.toString());
        	 }
        
       }
       else
       {
    	   // An unknown logger is left alone, so the loggers that exist are not changed by a bad
    	   // name.
    	   logger.warn("Logger name " + loggerName + " not exist.");
       }
  	
    	
    }
    
    public static void changeBatchLogLevels(Map<String,String> loggerMap)
    {
    	logger.debug("logger Map "+loggerMap);

    	// Each entry is applied on its own, in the map's iteration order.
    	Set<String> loggerNameKeys = loggerMap.keySet();
      	Iterator<String> it = loggerNameKeys.iterator();
       	while(it.hasNext()){
       		
       		
       		String loggerName = it.next();
            String loggerLevel = loggerMap.get(loggerName);
            changeLogLevels(loggerName,loggerLevel);
           	 
       		}

    }
    
    
    public static void LoadLogLevelFromS3()
    {
    	S3Objects s3Objects = CloudUtils.getAllFilesfromS3Bucket();	
		String AppId = MiddlewareValidationListener.getContextpathORappId();
		// For app id "app" this gives "app/loglevel/app_loglevel.json".
		String filePath = AppId+LOG_LEVELS+AppId+LOG_LEVEL_FILE;
		
		InputStream loglevelInputStream = CloudUtils.getS3FileInputStream(s3Objects,filePath);
		String logLevelStr = CloudUtils.getStringFromInputStream(loglevelInputStream);
		
		// If the file is null or blank, no level is changed.
		if((StringUtils.isNotBlank(logLevelStr))&&(logLevelStr.length()>0))
		{
			
			try
			{
				JSONObject logLevelJson = new JSONObject(logLevelStr);
				
    			// The JSON must be a flat object of logger names to level strings, such as
    			// {"root":"INFO"}.
    			Map<String, String> loggerMap = (Map<String, String>) (Map) CloudUtils.JSONObjectToMap(logLevelJson);
    			S3LoggerUtils.changeBatchLogLevels(loggerMap);
    			logMessage("Log Levels are updated from S3 Bucket json file");

			}catch(JSONException jsoe)
    		{
				// A JSON error is only printed to standard output.
				logMessage("Error while  "+jsoe);
    			
    		}
								
		}
		  	
		
    }

	private static void logMessage(String message) 
	{
	 	System.out.println(message);
		
	}
	
}
