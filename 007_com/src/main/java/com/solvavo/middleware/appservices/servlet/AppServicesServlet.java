/*
 * Servlet that routes GET, POST, PUT and DELETE to one handler, which passes the request and its
 * RequestData to DataFoundationWSHelper and writes whatever result comes back. The DataController
 * lives in a static field shared by every instance: init loads it once from a definition file and
 * later inits reuse it, while setDataController can replace it. The handler takes RequestData from
 * the "requestdata" request attribute, the same one ObjectServiceUtil.getRequestDataByParser
 * caches, and expects it to be present.
 */
package com.solvavo.middleware.appservices.servlet;

import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.common.helper.DataFoundationWSHelper;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class AppServicesServlet extends HttpServlet {
    
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(AppServicesServlet.class);
    /**
     * Static, so one controller serves all instances of this servlet; null until the first
     * successful init or a setDataController call.
     */
    private static DataController dataController;
    
    /**
    * @see HttpServlet#HttpServlet()
    */
    public AppServicesServlet() {
        super();
    }
    
    /**
     * Servlet initialization. Initialize controller.
     * 
     * @param config
     *            the config
     * @throws ServletException
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Skips loading when a controller is already present, so a second servlet instance reuses
        // the first one's controller.
        if (dataController == null) {
            DataController controller = DataController.InstanceManager.getInstance();
            try {
                String fileName = ConfigUtility.getProperty("controller.deffile");
                // The file name from the controller.deffile property is resolved under the
                // middleware-bootconfig directory of MIDDLEWARE_HOME.
                fileName = MiddlewareValidationListener.getMIDDLEWARE_HOME() + "/middleware/middleware-bootconfig/" + fileName;
                controller.init(fileName);
                // Assigned only after init succeeds, so a failed load leaves the field null and
                // the next init tries again.
                dataController = controller;
            } catch (ControllerInitializationException cie) {
                MiddlewareUtils.maskTrace("\n IN MWServlet - Controller Initialization Exception. Error code: " + cie.getErrorCode() + "\n", cie);
                // The ServletException carries no cause; the error code appears only in the masked
                // trace.
                throw new ServletException();
            }
        }
    }
    
    public static DataController getDataController() {
        return dataController;
    }

    /**
     * Replaces the controller for every instance; once it is non-null, init no longer loads one.
     */
    public static void setDataController(DataController dataController) {
        AppServicesServlet.dataController = dataController;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
       
        executeRequest(request, response);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doPut(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
        executeRequest(request, response);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
        executeRequest(request, response);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doDelete(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
        executeRequest(request, response);
    }

    /**
     * Shared by all four verbs; a null result writes nothing to the response.
     */
    private void executeRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {
        try {
            RequestData requestData = (RequestData)request.getAttribute("requestdata");            
            Object result = DataFoundationWSHelper.execute(request, requestData, response);
            if (result != null) {
                // Without pass-through the result is printed as text through the writer; with
                // pass-through an InputStream is streamed as raw bytes to the output stream and
                // any other object is printed.
                if (!requestData.getResponsePassThrough()) {
                    response.getWriter().print(result);
                } else {
                    if (result instanceof InputStream) {
                        InputStream inputStream = (InputStream)result;
                        try {
                            IOUtils.copy(inputStream, response.getOutputStream());
                        } finally {
                            // The stream is closed even when copying fails.
                            IOUtils.closeQuietly(inputStream);
                        }
                    } else {
                        response.getWriter().print(result);
                    }
                }
            }                
        } catch (DataAccessException e) {
            // A DataAccessException is wrapped as-is without logging here; any other Throwable,
            // errors included, is logged and first wrapped in a DataAccessException, so the
            // ServletException's cause is always that type.
            throw new ServletException(e);
        } catch(Throwable e){
            logger.error("caught error ", e);
            DataAccessException dae = new DataAccessException(e);
            ServletException servletException = new ServletException(dae);
            throw servletException;
        }
    }
}
