/*
 * Serves web apps over HTTP GET. getIndexFile builds the app configuration for the tenant found on
 * the request, hands the request to KonyWebCommon to resolve a channel path and returns that path
 * as the view name. readResourceFromDB streams a stored resource for the app and current tenant
 * from the database into the response. Both record any exception on the request under
 * "GenericException" and rethrow it.
 */
package com.wellato.middleware.apps.service.controller;

import com.wellato.middleware.apps.AppsResponseUtils;
import com.wellato.middleware.apps.AppsUtil;
import com.wellato.middleware.apps.jdbc.dao.WebAppInfoDAO;
import com.wellato.middleware.apps.tenancy.TenantBeanImpl;
import com.wellato.middleware.dbcommons.DAOFactory;
import com.wellato.web.KonyAppConfig;
import com.wellato.web.controller.KonyWebCommon;
import com.solvavo.middleware.tenant.TenantThreadLocal;

import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ModelAndView;

@RestController
public class AppController {
	private static final Logger LOGGER = Logger.getLogger(AppController.class);

	/**
	 * The injected servlet context is passed to a new KonyWebCommon on every index request.
	 */
	@Autowired
	private ServletContext context;

	/**
	 * Returns the index file of the request Web app
	 *
	 * @param appId,
	 *            input request parameter
	 * @return ModelAndView
	 * @throws Exception
	 */
	@RequestMapping(value = { "/{appId}", "/{appId}/*" }, method = RequestMethod.GET)
	public ModelAndView getIndexFile(@PathVariable String appId, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		try {
			KonyWebCommon webCommon = new KonyWebCommon();
			String channelPath;
			// TenantInterceptor.preHandle stores its tenant bean under this same attribute name.
			TenantBeanImpl tenantBean = (TenantBeanImpl) request.getAttribute("tenantBean");
			KonyAppConfig konyAppConfig = AppsUtil.getKonyAppConfig(request, appId, tenantBean);
			// The configuration is placed on the request before processDoRequest is called with
			// that same request.
			request.setAttribute("konyappconfig", konyAppConfig);
			channelPath = webCommon.withServletContext(context).processDoRequest(request, response);
			LOGGER.info("Requested Channel path is:" + channelPath);
			AppsResponseUtils.setUserConfiguredResponseHeaders(response);
			return new ModelAndView(channelPath);
		} catch (Exception ex) {
			// The exception is stored on the request and rethrown unchanged, so the caller still
			// sees the original failure.
			request.setAttribute("GenericException", ex);
			LOGGER.error("Error occurred while returning index file", ex);
			throw ex;
		}
	}

	/**
	 * Returns the content for the requested resource
	 *
	 * @param appId,
	 *            user request parameter
	 * @param cacheId,
	 *            user request parameter
	 * @param request,
	 *            input request parameter
	 * @param response,
	 *            response paremeter
	 * @throws Exception
	 */
	@RequestMapping(value = "/{appId}/{cacheId}/**", method = RequestMethod.GET, produces = MediaType.ALL_VALUE)
	@ResponseBody
	@SuppressWarnings({ "unchecked" })
	public void readResourceFromDB(@PathVariable String appId, @PathVariable String cacheId, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		try {
			// Spring stores the request path within the handler mapping under this attribute,
			// covering the appId, cacheId and ** parts.
			String resourceUrlPath = (String) request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
			String resourceUrl = AppsUtil.getResourceUrl(resourceUrlPath, appId);
			WebAppInfoDAO webAppDao = DAOFactory.getDAO(WebAppInfoDAO.class);
			// The tenant comes from TenantThreadLocal, which TenantInterceptor.preHandle fills
			// only when the tenant bean has an id.
			InputStream contentBlob = webAppDao.getWebAppResourceBlob(resourceUrl, appId, TenantThreadLocal.get());
			LOGGER.info("Requested resource url path is:" + resourceUrl);
			// A missing blob ends the request with a bare 404 status and no body instead of an
			// exception.
			if (contentBlob == null) {
				LOGGER.error("No Such Resource Found /" + appId + "/" + resourceUrl);
				response.setStatus(404); // NOT_FOUND
				return;
			}
			// Headers are set before any bytes are copied, because once writing commits the
			// response, later header changes are ignored.
			AppsResponseUtils.addSystemResponseHeaders(cacheId, resourceUrl, response);
			AppsResponseUtils.setUserConfiguredResponseHeaders(response);
			// IOUtils.copy moves the blob to the client in buffered chunks rather than reading it
			// all into memory first.
			IOUtils.copy(contentBlob, response.getOutputStream());
			return;
		} catch (Exception ex) {
			request.setAttribute("GenericException", ex);
			LOGGER.error("Error occurred while returning resource file", ex);
			throw ex;
		}
	}
}
