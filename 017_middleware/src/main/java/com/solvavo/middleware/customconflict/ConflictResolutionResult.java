package com.solvavo.middleware.customconflict;

import com.google.gson.JsonObject;
import com.solvavo.middleware.common.ActionType;

/**
 * Result of the conflict resolution
 */
public class ConflictResolutionResult {
	/**
	 * There is no setter for the resolved data or for submitToServer, so both are fixed once the
	 * object is built.
	 */
	private JsonObject resolveddata;
	private ActionType actionType;
	private boolean submitToServer;

	/**
	 * Constructs an instance of <code>ConflictResolutionResult</code>
	 * 
	 * @param resolveddata
	 *            The data obtained after resolving the conflict
	 * @param actionType
	 *            The action in the form of {@link ActionType}
	 * @param submitToServer
	 *            <code>true</code> if data after conflict resolution has to be
	 *            submitted to server else <code>false</code>
	 */
	public ConflictResolutionResult(JsonObject resolveddata, ActionType actionType, boolean submitToServer) {
		this.resolveddata = resolveddata;
		this.actionType = actionType;
		this.submitToServer = submitToServer;
	}

	/**
	 * Constructs an instance of <code>ConflictResolutionResult</code> with
	 * default values. The {@link #resolveddata} and {@link #actionType} will have
	 * <code>null</code> values. The {@link #submitToServer} value will be
	 * <code>false</code>.
	 */
	public ConflictResolutionResult() {
		// With these defaults there is no resolved data and nothing is submitted to the server.
		this(null, null, false);
	}

	/**
	 * @return the resolveddata
	 */
	public JsonObject getResolveddata() {
		return resolveddata;
	}

	/**
	 * @return the actionType
	 */
	public ActionType getActionType() {
		return actionType;

	}

	/**
	 * @return the submitToServer
	 */
	public boolean isSubmitToServer() {
		return submitToServer;
	}

	/**
	 * @param actionType
	 *            the actionType to set
	 */
	public void setActionType(ActionType actionType) {
		// The only mutable field; it lets a resolver change the action after construction.
		this.actionType = actionType;
	}
}
