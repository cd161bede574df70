package com.solvavo.middleware.diagnosis.constants;

/**
 * Holds only constants and is never instantiated.
 */
public final class DaemonFeatureConstants {
	
	private DaemonFeatureConstants() {
	}
	
	// Prefixes that should be considered MWs own daemons
	public static final String[] MIDDLEWARE_DAEMON_PREFIXES = new String[] {"KONY_SERVER", "KONY-METRICS", "KonyFabric"};
	
	public static final String SECURITY_MANAGER_ERROR = "Unable to probe param, check for security manager errors";
	
}
