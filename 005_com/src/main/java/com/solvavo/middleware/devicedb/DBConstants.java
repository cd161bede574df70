/*
 * Holds a device-id SQL template whose %s receives the user agent.
 */
package com.solvavo.middleware.devicedb;

public interface DBConstants {
	public static final String GET_DEVICE_ID = "select device_id from dd_master where user_agent=%s";
}
