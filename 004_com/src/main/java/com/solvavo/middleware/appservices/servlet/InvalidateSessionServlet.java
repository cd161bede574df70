/*
 * Invalidates the caller's HTTP session, if one exists, on a POST to /IST/clearSession and reports
 * the outcome as JSON.
 */
package com.solvavo.middleware.appservices.servlet;

import com.google.gson.Gson;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.servlet.IntegrationCustomServlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@IntegrationCustomServlet(urlPatterns = {"/IST/clearSession"})
public class InvalidateSessionServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(InvalidateSessionServlet.class);


	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		invalidateSession(request, response);
	}


	// getSession(false) never creates a session, so a request without one still gets 200 and the
	// success message.
	private void invalidateSession(HttpServletRequest request, HttpServletResponse response) throws IOException{
		Map<String, String> responseData = new HashMap<String, String>();
		try {

			//Invalidate session
			if(request.getSession(false) != null) {
				request.getSession(false).invalidate();
			}

			responseData.put("message", "Session invalidated successfully.");
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			// Any failure, such as an IllegalStateException from a session invalidated between the
			// two getSession calls, yields 500 with the text under the key errmsg rather than
			// message.
			LOGGER.E().errorLog(Logger.T, "Failed to invalidate session.", e);

			responseData.put("errmsg", "Failed to invalidate session.");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		String responseJson = new Gson().toJson(responseData);
		response.setContentType("application/json");
		response.getWriter().write(responseJson);

	}	
}
