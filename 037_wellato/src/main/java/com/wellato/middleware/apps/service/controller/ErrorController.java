package com.wellato.middleware.apps.service.controller;

import com.wellato.web.util.AppErrorUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller that handles and shows different error pages to user.
 *
 */
@Controller
public class ErrorController {

	/**
	 * This method shows the error page with the error code and message of the request.
	 * 
	 * @param request  {@link HttpServletRequest}
	 * @param response {@link HttpServletResponse}
	 * @return ModelAndView of the error page
	 */
	@RequestMapping(value = "errors", method = RequestMethod.GET)
	public ModelAndView renderErrorPage(HttpServletRequest request, HttpServletResponse response) {
		// Code and message come from the request's error state, so this page only shows meaningful
		// values when reached through error forwarding.
		int httpErrorCode = AppErrorUtil.getErrorCode(request);
		String errorMsg = AppErrorUtil.getErrorMessage(request, httpErrorCode);
		ModelAndView errorPage = new ModelAndView("views/errorPage");
		errorPage.addObject("errorCode", httpErrorCode);
		errorPage.addObject("errorMsg", errorMsg);
		return errorPage;
	}

}
