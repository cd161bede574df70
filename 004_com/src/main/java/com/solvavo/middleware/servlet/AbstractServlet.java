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
		// Requests whose path matches a registered custom servlet are dispatched to it. All other
		// requests fall through to the normal HttpServlet method dispatch.
		if (KonyCompositeServletManager.getInstance().isServletsConfigured() && (configuredServlet = KonyCompositeServletManager.getInstance().getConfiguredServletWithGivenPath(servletPath)) != null) {
			 configuredServlet.service(req, resp);
		} else if ("PATCH".equals(req.getMethod())) {
			doPatch(req, resp);
		} else {
			super.service(req, resp);
		}
	}

	// HttpServlet has no PATCH dispatch: a servlet that takes PATCH overrides this; the others
	// answer as HttpServlet does for a method it does not know.
	protected void doPatch(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		super.service(req, resp);
	}
}
