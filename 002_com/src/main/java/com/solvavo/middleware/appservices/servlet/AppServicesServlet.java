/*
 * Loads a shared DataController from a boot config file on the first servlet init and keeps it in
 * a static field that other code reads through getDataController. Each HTTP verb handler first
 * marks the request valid for metrics and then hands it to ObjectRequestExecutor. GET requests
 * whose URI holds a metadata marker go to MetadataRequestExecutor instead. Until an init succeeds
 * or setDataController runs, getDataController returns null.
 */
package com.solvavo.middleware.appservices.servlet;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.metrics.MetricsUtils;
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
	 * Static, so every instance of this servlet shares one controller.
	 */
	private static DataController dataController;

	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		// Skips loading when an earlier instance or setDataController has already set the
		// controller.
		if (dataController == null) {
			DataController controller = DataController.InstanceManager.getInstance();
			try {
				String fileName = ConfigUtility.getProperty("controller.deffile");
				// With home "/opt/mw" and property "ctl.xml", the path becomes
				// "/opt/mw/middleware/middleware-bootconfig/ctl.xml".
				fileName = (new StringBuilder(MiddlewareValidationListener.getMIDDLEWARE_HOME()))
						.append("/middleware/middleware-bootconfig/").append(fileName).toString();
				controller.init(fileName);
				// Assigned only after init returns, so a failed load leaves the field null and a
				// later init tries again.
				dataController = controller;
			} catch (ControllerInitializationException cie) {
				MiddlewareUtils.maskTrace(
						"\n IN MWServlet - Controller Initialization Exception. Error code: " + cie.getErrorCode()
								+ "\n",
						cie);
				// The error code is only logged through maskTrace; the thrown ServletException has
				// no message or cause.
				throw new ServletException();
			}

		}
	}

	public static DataController getDataController() {
		return dataController;
	}

	/**
	 * Replaces the controller for all instances without loading the config file.
	 */
	public static void setDataController(DataController dataController) {
		AppServicesServlet.dataController = dataController;
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MetricsUtils.setServiceIsValid(request);
		ObjectRequestExecutor.getInstance().executeRequest(request, response);
	}

	public void doPut(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MetricsUtils.setServiceIsValid(request);
		ObjectRequestExecutor.getInstance().executeRequest(request, response);
	}

	@Override
	public void doPatch(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MetricsUtils.setServiceIsValid(request);
		ObjectRequestExecutor.getInstance().executeRequest(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MetricsUtils.setServiceIsValid(request);
		// A URI with either marker anywhere, such as "/odata/$metadata", takes the metadata path.
		if (request.getRequestURI().contains("/services/metadata/v1") || request.getRequestURI().contains("$metadata")) {
			MetadataRequestExecutor.getInstance().executeRequest(request, response);
		} else {
			ObjectRequestExecutor.getInstance().executeRequest(request, response);
		}
	}

	public void doDelete(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MetricsUtils.setServiceIsValid(request);
		ObjectRequestExecutor.getInstance().executeRequest(request, response);
	}

}
