/*
 * Servlet subclass that overrides nothing and only declares a serialization version id.
 */
package com.solvavo.middleware.cloud;

import javax.servlet.http.HttpServlet;

public class Log4jTracker extends HttpServlet{

	private static final long serialVersionUID = 1L;
}
