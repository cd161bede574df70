/*
 * Handles an HTTP notification that an application's service configuration changed, and GET
 * requests take the same path as POST. When the message parameter is "configUpdate.services", it
 * resolves <home>/middleware/middleware-bootconfig/<appregistry.dir>/<appID>.xml and checks that
 * the file exists under the registry directory. It then hands the file's stream to the registry
 * writer's updateApplication. With debug logging on, the returned application is also put into
 * KonyAppCache under its id and version, and its service parameters are logged. Failures are
 * logged and nothing is written back to the client.
 */
package com.solvavo.middleware.registry.impl;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.registry.IKonyAppRegistryWrite;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class KonyAppCacheReload extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(KonyAppCacheReload.class);
	/**
	 * Read once when the class loads, so changing the log level later does not switch the debug
	 * branches on or off.
	 */
	private static boolean isDebug = logger.isDebugEnabled();

	private static String APP_REG_DIR = "appregistry.dir";
	private static String XML_POSTFIX = ".xml";

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * The doPost method of the servlet.
	 * 
	 * @throws ServletException
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		if (isDebug) {
			logger.debug("Serviced update notification recieved. ");
		}

		String message = request.getParameter("message");
		String appID = request.getParameter("appID");

		// Any other or missing message is ignored and the response is left untouched.
		if ("configUpdate.services".equals(message)) {
			String appRegistryBase = MiddlewareValidationListener.getMIDDLEWARE_HOME() + "/middleware/middleware-bootconfig/" + ConfigUtility.getProperty(APP_REG_DIR);
			String appRegistryDir = appRegistryBase + "/" + appID + XML_POSTFIX;

			File file = new File(appRegistryDir);
			try {
				// The canonical-path check rejects ids such as "../x" whose resolved file lands
				// outside the registry directory; those ids and missing files both fall to the
				// error log below.
				if (file != null && file.exists() && isInsideFolder(new File(appRegistryBase), file)) {

					if (isDebug) {
						logger.debug("SUCCESSFULLY appregistry.dir property in MIDDLEWARE_PROPERTIES with value " + appRegistryDir);
					}

					InputStream fileStream = new FileInputStream(file);
					Application app = IKonyAppRegistryWrite.InstanceManager.getInstance().updateApplication(appID, null, fileStream);
					if (isDebug) {

						// A null result from updateApplication skips both the cache put and the
						// parameter dump.
						if (app != null) {
							KonyAppCache appCache = (KonyAppCache) KonyAppCache.getInstance();
							AppVersion appVersion = new AppVersion(appID, app.getVersion());
							appCache.put(appVersion, app);
							Application app1 = (Application) appCache.get(appVersion);
							ArrayList<Service> serviceList1 = app1.getServices().getService();

							logger.debug("********************** Start********************");
							for (Service service : serviceList1) {
								ArrayList<ConfigParam> configParams = service.getServiceConfig().getServiceConfig();
								for (ConfigParam configParam : configParams) {
									logger.debug("param " + configParam.getName() + " = " + configParam.getValue());
								}
							}
							logger.debug("********************** End ********************");
						}
					}
				} else {
					logger.error("App registry doen't exists.......");
				}
			} catch (IOException e) {
				logger.error("Exception occurred ", e);
			} catch (Exception e) {
				logger.error("Exception occurred ", e);
			}
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. Appending the separator
	 * keeps a sibling such as /r/apps2/a.xml from passing for base /r/apps, while /r/apps/a.xml
	 * passes. Throws IOException if a canonical path cannot be built, which doPost logs.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
}
