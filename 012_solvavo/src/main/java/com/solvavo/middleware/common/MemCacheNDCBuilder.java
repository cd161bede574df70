/*
 * Adds a SESSIONID NDC entry holding the hash of the request's cacheid attribute, unless SESSIONID
 * is in DO_NOT_LOG_LIST.
 */
package com.solvavo.middleware.common;

import javax.servlet.ServletRequest;

public class MemCacheNDCBuilder extends AbstractNDCBuilder {
	
	@Override
	public void appendSessionID(final ServletRequest request) {
		if(!DO_NOT_LOG_LIST.contains("SESSIONID")) {
			appendValue("SESSIONID", request.getAttribute("cacheid").hashCode());
		}
	}

}
