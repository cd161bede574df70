/*
 * Routes AppServices data requests to the singleton request executors. GET always goes straight to
 * ObjectRequestExecutor. POST, PUT and DELETE go through executeRequest. That method picks
 * CachedObjectRequestExecutor or ObjectRequestExecutor from a request attribute, traces the call
 * and then adds the user-configured response headers. A single static DataController is shared by
 * every instance of this servlet and is initialized from the configured file on the first init.
 */
package com.solvavo.middleware.appservices.servlet;

import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.config.ConfigProperty;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.servlet.AbstractServlet;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.ResponseUtils;
import com.temenos.tracer.TemnSpan;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * AppServicesServlet is a servlet for the AppServices Data APIs. GET requests
 * go to the {@link ObjectRequestExecutor}; POST, PUT and DELETE requests go to
 * the cached or the plain object request executor.
 *
 * @see DataController
 */
public class AppServicesServlet extends AbstractServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Static, so all servlet instances share one controller; init leaves an existing value in
	 * place, including one given through setDataController.
	 */
	private static DataController dataController;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Only the first init creates and initializes the controller; later inits reuse it.
		if(dataController == null) {
			dataController = DataController.InstanceManager.getInstance();

			try {
				dataController.init(ConfigPathUtil.getDataControllerConfigFilePath());
			} catch (ControllerInitializationException cie) {
				// A failed controller initialization fails servlet init, so the servlet never
				// serves requests.
				throw new ServletException();
			}

		}
	}

	public static DataController getDataController() {
		return dataController;
	}
	
	public static void setDataController(DataController dataController) {
		AppServicesServlet.dataController=dataController;
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        executeRequest(request, response);
	}
	
	@Override
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        executeRequest(request, response);
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET skips executeRequest, so it has no trace span, never uses the cached executor and
        // gets no custom response headers.
        ObjectRequestExecutor.getInstance().executeRequest(request, response);
	}
	
	@Override
	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        executeRequest(request, response);
	}


    private void executeRequest(HttpServletRequest request, HttpServletResponse response)throws ServletException{
        Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "executeRequest");
        try{
            // Any non-null value of the attribute, even Boolean.FALSE, selects the cached
            // executor.
            RequestExecutor reqExecutor = null != request.getAttribute("isCachedObjectRequestExecutor") ? CachedObjectRequestExecutor.getInstance():ObjectRequestExecutor.getInstance();

            reqExecutor.executeRequest(request,response);

            // Runs only if the executor returns normally; if it throws, the headers are skipped
            // but the finally still stops the span.
            ResponseUtils.setUserConfiguredResponseHeaders(response,
                    (ConfigProperty) ServerProperties.CUSTOM_SERVICE_RESPONSE_HEADERS);
        } finally {
            Tracer.stopSpan(span);
        }
    }
}
