/*
 * Implementations return the patterns that match a given device identifier.
 */
package com.solvavo.commons.dbrules;

import java.util.List;

public interface IDeviceIdentifierRule {

	@SuppressWarnings("rawtypes")
	List getDeviceIdentifierPatterns(String deviceIdentifier); 
}
