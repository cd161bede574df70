/*
 * Fills template parameters for plain XML services, always passing each value through
 * ConnectorUtils.forXML.
 */
package com.solvavo.middleware.connectors.xml;

import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.connectors.io.ServiceInputHandler;

import org.apache.log4j.Logger;

public class XMLServiceInputHandler extends ServiceInputHandler{

	private static final Logger logger = Logger.getLogger(XMLServiceInputHandler.class);
	private static final boolean isDebug = logger.isDebugEnabled();

		/**
		 * The encode flag has no effect here, so values are never inserted raw.
		 */
		@Override
	protected String fillMessageForString(String tvalue, String key,
			String value, boolean encode) {
			if(isDebug)logger.debug("XML Encoding the value of Template Param("+key+")");
			return ConnectorUtils.forXML(value);
		}

	
}
