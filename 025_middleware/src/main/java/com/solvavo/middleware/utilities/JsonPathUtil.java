package com.solvavo.middleware.utilities;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.session.Session;

/**
 * Json Path Utility helper class which helps in handling methods for the path
 * elements.
 * 
 *
 */
public final class JsonPathUtil {

	/**
	 * 
	 * This method helps to set the value of the param into session when the
	 * target of the param is session.
	 * 
	 * @param param
	 * @param request
	 * @param sparam
	 * @throws ConnectorException
	 */
	public static void setParamValueToSession(Param param, DataControllerRequest request,
			com.solvavo.middleware.registry.vo.Param sparam) throws ConnectorException {

		// Only params whose target is "session", in any case, are stored; the rest are ignored.
		if ("session".equalsIgnoreCase(sparam.getTarget())) {
			Session session = request.getSession();

			// A session target with no session is a connector error, not a silent skip.
			if (session == null) {
				throw new ConnectorException("jsonConnector", Opstatus.CONNECTOR_SESSION_NOT_EXIST,
						new Object[] { "" });
			}
			session.setAttribute(sparam.getName(), param.getValue());

		}
	}

	/**
	 * Empty private constructor for Utility class
	 */
	private JsonPathUtil() {
		
	}

}
