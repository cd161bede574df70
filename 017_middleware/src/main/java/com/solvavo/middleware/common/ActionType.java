/*
 * Names four action kinds and finds the one whose name matches given text ignoring case, such as
 * "PartialUpdate" giving partialupdate, or null if none matches.
 */
package com.solvavo.middleware.common;

public enum ActionType {
	
		create,
		update,
		delete,
		partialupdate;
	
	public static ActionType getActionType(String action) {
		for (ActionType definedAction : values()) {
			if(definedAction.name().equalsIgnoreCase(action))
				return definedAction;
		}
		return null;
	}
}
