/*
 * Single-method contract the servlet uses to hand a whole request and response to an executor.
 */
package com.solvavo.middleware.appservices.servlet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RequestExecutor {

	void executeRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException;

}
