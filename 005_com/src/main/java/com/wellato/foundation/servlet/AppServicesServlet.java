/*
 * Routes HTTP calls to helper operations and prints each returned string as a JSON response. init
 * loads one data controller from a definition file under the middleware home directory and keeps
 * it in a static field shared by every instance of this servlet; the static getter and setter
 * expose or replace it. Each handler sets the content type, picks a helper operation and writes
 * its result. A GET whose override method is DELETE is handled as a delete, and a POST whose
 * override is PUT is handled as a put. Any failure reaches the container as a ServletException
 * wrapping a DataAccessException.
 */
package com.wellato.foundation.servlet;

import com.wellato.foundation.common.dataaccess.exception.DataAccessException;
import com.wellato.foundation.common.helper.AfnServletHelper;
import com.wellato.foundation.common.util.AfnServletUtil;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class AppServicesServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(AppServicesServlet.class);

	private static final String APPLICATION_JSON = "application/json";

	/**
	 * Stays null until a controller's init succeeds, so a failed start is tried again by the next
	 * servlet init; setDataController can replace it at any time.
	 */
	private static DataController dataController = null;

	/**
	 * Only the names of DELETE and PUT are used, as the override values compared in doGet and
	 * doPost.
	 */
	enum Operation {
		GET, PUT, DELETE, POST;
	}

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// When a controller is already stored, a later servlet instance reuses it instead of
		// reading the definition file again.
		if (dataController == null) {
			DataController controller = DataController.InstanceManager.getInstance();
			try {
				String fileName = ConfigUtility.getProperty("controller.deffile");
				// The configured value is only a file name, which is joined to the middleware home
				// path plus /middleware/middleware-bootconfig/.
				fileName = MiddlewareValidationListener.getMIDDLEWARE_HOME() + "/middleware/middleware-bootconfig/" + fileName;
				controller.init(fileName);
				dataController = controller;
			} catch (ControllerInitializationException cie) {
				MiddlewareUtils
						.maskTrace("\n IN MWServlet - Controller Initialization Exception. Error code: " + cie.getErrorCode() + "\n",
								cie);
				// The ServletException carries no cause or message; the error code and trace go
				// only to maskTrace.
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

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Set before the writer is obtained, so the content type applies to the body that is
		// printed.
		response.setContentType(APPLICATION_JSON);
		try {
			String xhttpoveride = AfnServletUtil.getOverrideMethod(request);
			String responseString = null;
			// The compare is case-sensitive, so an override of "delete" falls through to an
			// ordinary get.
			if (xhttpoveride != null && xhttpoveride.equals(Operation.DELETE.name())) {
				responseString = AfnServletHelper.performDoDelete(request, response);
			} else {
				responseString = AfnServletHelper.performDoGet(request, response);
			}
			response.getWriter().print(responseString);
			return;
		}
		catch (DataAccessException dae) {
			throw new ServletException(dae);
		}
		catch(Throwable t){
			logger.error("caught error in doGet",t);
			DataAccessException dae = new DataAccessException(t, null);
			throw new ServletException(dae);
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType(APPLICATION_JSON);
		try {
			// The body is decoded once here and passed to whichever of put or post the override
			// selects.
			JSONObject jsonObject = AfnServletUtil.getDecodePayloadfromInputStream(request.getInputStream());
			String xhttpoveride = AfnServletUtil.getOverrideMethod(request);
			String responseString = null;
			// Only an exact "PUT" override turns a POST into a put; any other value, or none, is
			// handled as a post.
			if (xhttpoveride != null && xhttpoveride.equals(Operation.PUT.name())) {
				responseString = AfnServletHelper.performDoPut(jsonObject, request, response);
			} else {
				responseString = AfnServletHelper.performDoPost(jsonObject, request, response);
			}
			response.getWriter().print(responseString);
			return;
		} catch (DataAccessException e) {
			throw new ServletException(e);

		} catch (Throwable e) {
			logger.error("caught error in doPost", e);
			DataAccessException dae = new DataAccessException(e, null);
			throw new ServletException(dae);
		}
	}

	/**
	 * Handles DELETE with no body; an IOException from the writer reaches the Throwable branch and
	 * is wrapped like other failures.
	 */
	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		response.setContentType (APPLICATION_JSON);
		try {
			String responseString = AfnServletHelper.performDoDelete(request, response);
			response.getWriter().print(responseString);
			return;
		}catch (DataAccessException dae) {
			throw new ServletException(dae);
		} catch (Throwable e) {
			logger.error("error occured in doDelete", e);
			DataAccessException dae = new DataAccessException(e, null);
			throw new ServletException(dae);
		}
	}

	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType (APPLICATION_JSON);
		try {
			// No override is consulted here, so a PUT always goes to performDoPut.
			JSONObject jsonObject = AfnServletUtil.getDecodePayloadfromInputStream(request.getInputStream());
			String responseString = AfnServletHelper.performDoPut(jsonObject, request, response);
			response.getWriter().print(responseString);
			return;
		}catch (DataAccessException dae) {
			throw new ServletException(dae);
		} catch (Throwable e) {
			logger.error("error occured in doPut", e);
			DataAccessException dae = new DataAccessException(e, null);
			throw new ServletException(dae);
		}
	}
	
}
