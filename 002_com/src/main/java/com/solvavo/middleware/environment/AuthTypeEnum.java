/*
 * Names the two authentication modes an environment can report.
 */
package com.solvavo.middleware.environment;

public enum AuthTypeEnum {
	DEFAULT, OAUTH
}
