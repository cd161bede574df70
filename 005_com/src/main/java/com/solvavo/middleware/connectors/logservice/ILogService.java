/*
 * Declares the logging entry points: one logs a service message for a controller request, and
 * others record rich or thin client request details from a start time, two of them through a given
 * QueueService.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.controller.DataControllerRequest;

import javax.servlet.http.HttpServletRequest;

/**
 * Log service interface.
 *
 */
public interface ILogService {

	public void logService(DataControllerRequest dcRequest, String serviceID, String msg);

	public void logRichClientDetails(HttpServletRequest request, long startTime);

	public void logDetailsToQueue(HttpServletRequest request, long startTime, QueueService queueService);

	public void logThinClientDetails(HttpServletRequest request, long startTime);

	public void logThinClientDetailsForCloud(HttpServletRequest request, long startTime, QueueService queueService);
}
