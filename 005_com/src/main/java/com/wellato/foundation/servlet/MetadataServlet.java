/*
 * Serves metadata on GET: the helper builds a string from the request, which is printed to the
 * response writer unchanged, with no content type set here. A DataAccessException is rethrown as
 * the cause of a ServletException, and any other failure is logged and wrapped in a
 * DataAccessException first.
 */
package com.wellato.foundation.servlet;

import com.wellato.foundation.common.dataaccess.exception.DataAccessException;
import com.wellato.foundation.common.helper.AfnServletHelper;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class MetadataServlet extends HttpServlet {

	private static final Logger logger = Logger.getLogger(MetadataServlet.class);

	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	
		try {
			PrintWriter out = response.getWriter();
			String metadata=AfnServletHelper.performGetMetdata(request, response);
			out.print(metadata);
			return ;
		} catch (DataAccessException e) {
			throw new ServletException(e);
		} 
		catch(Throwable t){
			logger.error("Error occured in getMetadata ",t);
			DataAccessException dae = new DataAccessException(t, null);
			throw new ServletException(dae);
		}
	}

}
