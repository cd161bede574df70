/*
 * Sends each HTTP request to a servlet registered in the composite servlet manager for its path if
 * there is one, and otherwise uses the usual HttpServlet dispatch.
 */
package com.solvavo.middleware.servlet;

import com.solvavo.middleware.servlet.utils.AnnotationParsingUtil;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractServlet extends HttpServlet  {
	
	private static final long serialVersionUID = 1L;
	
	@Override
	protected void service(HttpServletRequest req,HttpServletResponse resp)throws ServletException, IOException {
		Servlet configuredServlet;
		String servletPath = AnnotationParsingUtil.getServletPath(req);
		// The configured check runs first, so the path lookup is skipped when nothing is
		// registered; the assignment in the condition keeps the servlet it finds.
		if (KonyCompositeServletManager.getInstance().isServletsConfigured() && (configuredServlet = KonyCompositeServletManager.getInstance().getConfiguredServletWithGivenPath(servletPath)) != null) {
			 configuredServlet.service(req, resp);
		} else {
			// HttpServlet dispatches by HTTP method to doGet, doPost and the rest.
			super.service(req, resp);
		}
	}
}
