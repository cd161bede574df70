/*
 * Deprecated contract for a job: init with one string, execute, then destroy.
 */
package com.solvavo.middleware.common;

@Deprecated
public interface KonyJob {

	public void init(String param);

	public void execute();

	public void destroy();

}
