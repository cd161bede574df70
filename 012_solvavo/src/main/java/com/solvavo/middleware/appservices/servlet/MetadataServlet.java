/*
 * Thin GET servlet that runs the MetadataRequestExecutor singleton and turns any failure into a
 * ServletException.
 */
package com.solvavo.middleware.appservices.servlet;

import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class MetadataServlet
 */
public class MetadataServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(MetadataServlet.class);
       
    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        try {
            MetadataRequestExecutor.getInstance().executeRequest(request, response);
        } catch (Throwable t) {
            logger.error("Error occured in getMetadata ", t);
            DataAccessException dae = new DataAccessException(t);
            ServletException servletException = new ServletException(dae);
            throw servletException;
        }
    }

}
