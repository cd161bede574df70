/*
 * Handles GET requests for an object's metadata. It takes the app version and object id from the
 * parsed RequestData in the requestdata attribute, asks AfnServletHelper for the metadata text and
 * prints it.
 */
package com.solvavo.middleware.appservices.servlet;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.common.helper.AfnServletHelper;
import com.solvavo.middleware.request.parser.RequestData;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet that writes the metadata of the requested object.
 */
public class MetadataServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(MetadataServlet.class);
    /**
     * @see HttpServlet#HttpServlet()
     */
    public MetadataServlet() {
        super();
    }
    

    public void doGet(HttpServletRequest request, HttpServletResponse response)	    throws ServletException, IOException {
        try{
            // The writer is taken before the helper runs, so under the Servlet API the helper can
            // no longer use getOutputStream on this response.
            PrintWriter out = response.getWriter();
            RequestData requestData = (RequestData)request.getAttribute("requestdata");
            AppVersion appVersion = requestData.getAppVersion();
            String objectName = requestData.getObjectId();           
            String metadata = AfnServletHelper.performGetMetdata(appVersion, objectName, request, response);
            out.print(metadata);
        }catch(DataAccessException e){
            ServletException servletException = new ServletException(e);
            throw servletException;
        }catch(Throwable t){
            logger.error("Error occured in getMetadata ", t);
            DataAccessException dae = new DataAccessException(t);
            ServletException servletException = new ServletException(dae);
            throw servletException;
        }        
    }
        
}
