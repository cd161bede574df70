package com.solvavo.middleware.emailengine;

/**
 * 
 * Interface for Server to Server Communication
 */
public interface ServerToServerCommunication {

	/**
	 * Name under which an implementation of this interface is registered or looked up.
	 */
	static final String NAME = "FABRIC_SERVER_TO_SERVER_COMMUNICATION";

	/**
	 * Return current server info from which the request is originated
	 * 
	 * @return The {@link ServerInfo} Object
	 */
	ServerInfo getServerInfo();

	/**
	 * Return target server info which is destination to receive the request
	 * 
	 * @return The {@link EndPointServerInfo} Object
	 */
	EndPointServerInfo getEndPointServerInfo();
}
