/*
 * Sets up one shared DataController, loading its definition file from the boot-config folder under
 * the middleware home, and hands every POST, PUT, GET and DELETE request to the
 * ObjectRequestExecutor singleton. The controller lives in a static field shared by all instances
 * of this servlet, so it is loaded once and reused.
 */
package com.solvavo.middleware.appservices.servlet;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.servlet.AbstractServlet;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppServicesServlet extends AbstractServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Null means either not yet loaded or the last load failed, and in both cases the next init
     * tries again.
     */
    private static DataController dataController = null;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // A non-null controller, whether loaded earlier or supplied through the setter, makes init
        // skip loading entirely.
        if (dataController == null) {
            dataController = DataController.InstanceManager.getInstance();
            try {
                //Setting the config file for data controller
                String fileName = ConfigUtility.getProperty("controller.deffile");
                // For a property value "ctrl.xml" and a home of /opt/mw, the path becomes
                // /opt/mw/middleware/middleware-bootconfig/ctrl.xml.
                fileName = MiddlewareValidationListener.getMIDDLEWARE_HOME() +
                           "/middleware/middleware-bootconfig/" + fileName;
                dataController.init(fileName);
            } catch (ControllerInitializationException cie) {
                MiddlewareUtils.maskTrace("\n IN MWServlet - Controller Initialization Exception. Error code: " +
                                          cie.getErrorCode() + "\n", cie);
                // Clearing the field keeps a controller that failed to load from being reused, and
                // the ServletException makes the container fail this servlet's startup.
                dataController = null;
                throw new ServletException();
            }
        }
    }

    public static DataController getDataController() {
        return dataController;
    }

    public static void setDataController(DataController dataController) {
        AppServicesServlet.dataController = dataController;
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // All four HTTP methods take the same path, so the executor must handle any
        // method-specific behaviour itself.
        ObjectRequestExecutor.getInstance().executeRequest(request, response);
    }

    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        ObjectRequestExecutor.getInstance().executeRequest(request, response);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        ObjectRequestExecutor.getInstance().executeRequest(request, response);
    }

    @Override
    public void doDelete(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        ObjectRequestExecutor.getInstance().executeRequest(request, response);
    }
}
