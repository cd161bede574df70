/*
 * Contract for building the nested diagnostic context from a servlet request.
 */
package com.solvavo.middleware.common;

import javax.servlet.ServletRequest;

public interface NDCBuilder {

	void buildNDC(ServletRequest request);

}
