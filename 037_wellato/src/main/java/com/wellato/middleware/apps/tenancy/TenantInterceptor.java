/*
 * Resolves the tenant for a request before its handler runs and clears it afterwards. preHandle
 * takes the appId path variable, reuses a tenant bean from the HTTP session or builds one through
 * TenantUtilities, puts its id in TenantThreadLocal, builds the app configuration and exposes the
 * bean as a request attribute that AppController reads. Depending on ENABLE_HTTP_SESSION, the bean
 * and configuration are either cached in the session or removed from it. postHandle and
 * afterCompletion both remove the thread-local tenant.
 */
package com.wellato.middleware.apps.tenancy;

import com.wellato.middleware.apps.AppsUtil;
import com.wellato.web.KonyAppConfig;
import com.wellato.web.WebProperties;
import com.solvavo.middleware.tenant.TenantException;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.TenantThreadLocal;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * This class implements an interceptor which is executed for every request
 * received.
 */
@Component
public class TenantInterceptor extends HandlerInterceptorAdapter {

	/**
	 * When no bean is in the session, this manager is passed to TenantUtilities as a
	 * ReadableTenantEnvManager.
	 */
	@Autowired
	private WritableTenantEnvManager tenantManager;
	private static final Logger LOGGER = Logger.getLogger(TenantInterceptor.class);

	/**
	 * Intercepts the servlet request and response for providing filter
	 * execution.
	 *
	 * @param request,
	 *            http request
	 * @param res,
	 *            http response
	 * @param handler,
	 *            Object
	 * @return true
	 * @throws Exception,
	 *             throws generic exception.
	 */
	@Override
	public boolean preHandle(final HttpServletRequest request, final HttpServletResponse res, final Object handler)
			throws Exception {
		try {
			@SuppressWarnings("unchecked")
			final Map<String, String> pathVariables = (Map<String, String>) request
					.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
			String appId = pathVariables.get("appId");
			LOGGER.debug("Request received for appId " + appId);
			TenantBean<AppConfigCache> tenantBean = createTenantBeanIfNotAvailableInSession(request);
			// The thread-local tenant is set only for a bean with an id; otherwise this method
			// leaves it unset.
			if (tenantBean.getTenantId() != null) {
				LOGGER.debug("Tenant bean created successfully.");
				LOGGER.debug("Tenant Idenentifier -> " + tenantBean.getTenantId());
				TenantUtilities.setTenantIdentifierToThreadLocal(tenantBean);
			}
			KonyAppConfig appConfig = AppsUtil.getKonyAppConfig(request, appId, tenantBean);
			LOGGER.debug("AppConfig created successfully.");

			request.setAttribute("tenantBean", tenantBean);
			// The setting is read as a String and parsed with Boolean.valueOf, so null or any text
			// other than "true" (case-insensitive) turns session caching off.
			if (Boolean.valueOf((String) WebProperties.ENABLE_HTTP_SESSION.getFromConfig())) {
				request.getSession().setAttribute(AppsUtil.getAppConfigKey(appId), appConfig);
				request.getSession().setAttribute("tenantBean", tenantBean);
			} else {
				// With caching off, values saved while it was on are removed, so the next request
				// resolves a new tenant bean instead of reusing an earlier one.
				request.getSession().removeAttribute(AppsUtil.getAppConfigKey(appId));
				request.getSession().removeAttribute("tenantBean");
			}
			// Returning true lets the handler chain continue.
			return true;
		} catch (Exception e) {
			LOGGER.error("Exception occurred in Tenant Interceptor", e);
			request.setAttribute("GenericException", e);
			throw e;
		}
	}

	@SuppressWarnings("unchecked")
	private TenantBean<AppConfigCache> createTenantBeanIfNotAvailableInSession(final HttpServletRequest request)
			throws TenantException {
		// A bean stored by an earlier request in this session is reused as is; a new one is
		// resolved only when none is found.
		TenantBean<AppConfigCache> tenantBean = (TenantBean<AppConfigCache>) request.getSession()
				.getAttribute("tenantBean");
		return tenantBean != null ? tenantBean
				: TenantUtilities.getTenantBean(request, (ReadableTenantEnvManager) tenantManager);
	}

	@Override
	public void postHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler,
			final ModelAndView modelAndView) throws Exception {
		// Clears the tenant so a pooled thread does not keep it. postHandle is skipped when the
		// handler throws, so afterCompletion clears it as well.
		TenantThreadLocal.remove();
	}

	@Override
	public void afterCompletion(final HttpServletRequest request, final HttpServletResponse response,
			final Object handler, final Exception ex) throws Exception {
		TenantThreadLocal.remove();
	}
}
