package com.solvavo.middleware.diagnosis.feature.utility;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.diagnosis.DiagnosisException;
import com.solvavo.middleware.diagnosis.DiagnosisLogger;
import com.solvavo.middleware.diagnosis.constants.DaemonFeatureConstants;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This class holds utility methods for feature related to monitoring daemon threads
 *
 */
public final class DaemonFeatureUtility {
	
	private static final Logger LOGGER = DiagnosisLogger.getInstance();
	
	/**
	 * Shared static map that holds the daemons found by the most recent getAllDaemonsInfo call.
	 */
	private static Map<String, String> daemons = new HashMap<String, String>();
	
	/**
	 * Only updated by getMiddlewareDaemonsInfo, so it reads 0 until that has been called.
	 */
	private static int middlewareDaemonCount = 0;
	
	/**
	 * 
	 * @return total number of daemon thread currently
	 */
	public static Object getDaemonCount() {
		try {
		    	  	int daemonCount = ManagementFactory.getThreadMXBean().getDaemonThreadCount();
				return String.valueOf(daemonCount);
		}
		catch(Exception e) {
			LOGGER.E().errorLog(Logger.T, "Unable to probe param, check for security manager errors", e);
			return new DiagnosisException(e.getMessage() + "Unable to probe param, check for security manager errors");
		}
	}
	
	
	/**
	 * 
	 * @return information of all the daemon currently running.
	 */
	public static Object getAllDaemonsInfo() {
		try {

			// getAllStackTraces can throw SecurityException under a security manager, which the
			// catch reports.
			Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
			daemons.clear();
			stackTraces.keySet().forEach((thread) -> {
				if (thread.isDaemon()) {
					String threadName = thread.getName();
					String threadState = thread.getState().toString();
					String threadData = " ThreadState : " + threadState + " ThreadID : "+thread.getId();
					// Keyed by thread name, so daemons sharing a name overwrite each other.
					daemons.put(threadName, threadData);
				}
			});

			return daemons.toString();
		}
		catch(Exception e) {
			LOGGER.E().errorLog(Logger.T, "Unable to probe param, check for security manager errors", e);
			return new DiagnosisException(e.getMessage() + "Unable to probe param, check for security manager errors");
		}
	}
	
	
	/**
	 * @return : List of middleware daemon 
	 */
	public static Object getMiddlewareDaemonsInfo() {
		Map<String, String> middlewareDaemons = new HashMap<String, String>();
		
		// Reads the map filled by getAllDaemonsInfo; it is empty if that was never called.
		for(Map.Entry<String, String> daemon : daemons.entrySet()) {
			String daemonName = daemon.getKey();
			if(isMiddlewareDaemon(daemonName))	middlewareDaemons.put(daemonName, daemon.getValue());
		}
		
		middlewareDaemonCount = middlewareDaemons.size();
		
		return middlewareDaemons.toString();
	}
	
	/**
	 * @return : total number of middleware daemon 
	 */
	public static Object getMiddlewareDaemonCount() {
		return String.valueOf(middlewareDaemonCount); 
	}
	
	/**
	 * Return true if this is one middleware daemon, else false
	 * @param threadName
	 * @return
	 */
	private static boolean isMiddlewareDaemon(String threadName) {
		for(String mwDaemon : DaemonFeatureConstants.MIDDLEWARE_DAEMON_PREFIXES) {
			// Prefix match against the configured middleware daemon name prefixes.
			if(threadName.startsWith(mwDaemon)) {
				return true;
			}
		}
		return false;
	}
	
	private DaemonFeatureUtility() {}
}
