package com.solvavo.middleware.servertoservercommunication;

public interface ServerToServerCommunication {

	/**
	 * Constant key naming this service; callers look it up by this string, so changing it breaks
	 * those lookups.
	 */
	String NAME = "FABRIC_SERVER_TO_SERVER_COMMUNICATION";

	/**
	 * This gives you the information about the host server
	 */
	ServerInfo getServerInfo();

	/**
	 * This can be used to segregate server endpoints like Integration Server & Engagement Server
	 */
	EndPointServerInfo getEndPointServerInfo();

}
