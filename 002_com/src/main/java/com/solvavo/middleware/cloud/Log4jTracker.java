/*
 * Defines an empty servlet subclass.
 */
package com.solvavo.middleware.cloud;

import javax.servlet.http.HttpServlet;

/**
 * No handlers are overridden, so requests get HttpServlet's default error responses.
 */
public class Log4jTracker extends HttpServlet {
}
