package com.solvavo.middleware.customconflict;

import com.solvavo.middleware.common.ActionType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the context that provides metadata about the conflict between the client
 * and server.
 */
public class ConflictContext {
	private String serviceId;
	private String objectId;
	/**
	 * The offline flag is kept apart from the server and client action values.
	 */
	private boolean offline;
	private String version;
	private Set<String> fields;
	private List<String> primaryKeys;
	private String softDeleteFieldName;
	private String softDeleteDeletedValue;
	private String softDeleteActiveValue;
	private String deltaContextFieldName;
	/**
	 * Only the server record's soft-delete state is held here; the client side has no such flag.
	 */
	private boolean serverDataSoftDeleted;
	private String conflictType;
	private ActionType clientAction;
	private ActionType serverAction;
	private Map<String, String> queryParams;

	/**
	 * @return the serviceId
	 */
	public String getServiceId() {
		return serviceId;
	}

	/**
	 * @return the objectId
	 */
	public String getObjectId() {
		return objectId;
	}

	/**
	 * @return the offline
	 */
	public boolean isOffline() {
		return offline;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @return the fields
	 */
	public Set<String> getFields() {
		// Wraps the set as read-only; if fields was never set this throws NullPointerException.
		return Collections.unmodifiableSet(fields);
	}

	/**
	 * @return the primaryKeys
	 */
	public List<String> getPrimaryKeys() {
		// Same as getFields: the list is read-only and a missing value throws
		// NullPointerException.
		return Collections.unmodifiableList(primaryKeys);
	}

	/**
	 * @return the conflictType
	 */
	public String getConflictType() {
		return conflictType;
	}

	/**
	 * @return the queryParams
	 */
	public Map<String, String> getQueryParams() {
		// Read-only view of the map; throws NullPointerException when the query parameters were
		// never set.
		return Collections.unmodifiableMap(queryParams);
	}

	/**
	 * @return the softDeleteFieldName
	 */
	public String getSoftDeleteFieldName() {
		return softDeleteFieldName;
	}

	/**
	 * @return the softDeleteDeletedValue
	 */
	public String getSoftDeleteDeletedValue() {
		return softDeleteDeletedValue;
	}

	/**
	 * @return the softDeleteActiveValue
	 */
	public String getSoftDeleteActiveValue() {
		return softDeleteActiveValue;
	}

	/**
	 * @return the deltaContextFieldName
	 */
	public String getDeltaContextFieldName() {
		return deltaContextFieldName;
	}

	/**
	 * @return the clientAction
	 */
	public ActionType getClientAction() {
		return clientAction;
	}

	/**
	 * @return the serverAction
	 */
	public ActionType getServerAction() {
		return serverAction;
	}

	/**
	 * @return the serverDataSoftDeleted
	 */
	public boolean isServerDataSoftDeleted() {
		return serverDataSoftDeleted;
	}

	/**
	 * @param serverDataSoftDeleted
	 *            the serverDataSoftDeleted to set
	 */
	public void setServerDataSoftDeleted(boolean serverDataSoftDeleted) {
		this.serverDataSoftDeleted = serverDataSoftDeleted;
	}

	/**
	 * @param serviceId
	 *            the serviceId to set
	 */
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * @param objectId
	 *            the objectId to set
	 */
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	/**
	 * @param isOffline
	 *            the offline to set
	 */
	public void setOffline(boolean isOffline) {
		this.offline = isOffline;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @param fields
	 *            the fields to set
	 */
	public void setFields(Set<String> fields) {
		// Stores the caller's set as given; later changes the caller makes show through getFields.
		this.fields = fields;
	}

	/**
	 * @param primaryKeys
	 *            the primaryKeys to set
	 */
	public void setPrimaryKeys(List<String> primaryKeys) {
		// Stores the caller's list as given, so later changes by the caller are visible through
		// the read-only view.
		this.primaryKeys = primaryKeys;
	}

	/**
	 * @param softDeleteFieldName
	 *            the softDeleteFieldName to set
	 */
	public void setSoftDeleteFieldName(String softDeleteFieldName) {
		this.softDeleteFieldName = softDeleteFieldName;
	}

	/**
	 * @param softDeletedeletedValue
	 *            the softDeleteDeletedValue to set
	 */
	public void setSoftDeleteDeletedValue(String softDeletedeletedValue) {
		this.softDeleteDeletedValue = softDeletedeletedValue;
	}

	/**
	 * @param softDeleteactiveValue
	 *            the softDeleteActiveValue to set
	 */
	public void setSoftDeleteActiveValue(String softDeleteactiveValue) {
		this.softDeleteActiveValue = softDeleteactiveValue;
	}

	/**
	 * @param deltaContextFieldName
	 *            the deltaContextFieldName to set
	 */
	public void setDeltaContextFieldName(String deltaContextFieldName) {
		this.deltaContextFieldName = deltaContextFieldName;
	}

	/**
	 * @param clientAction
	 *            the clientAction to set
	 */
	public void setClientAction(ActionType clientAction) {
		this.clientAction = clientAction;
	}

	/**
	 * @param serverAction
	 *            the serverAction to set
	 */
	public void setServerAction(ActionType serverAction) {
		this.serverAction = serverAction;
	}

	/**
	 * @param conflictType
	 *            the conflictType to set
	 */
	public void setConflictType(String conflictType) {
		this.conflictType = conflictType;
	}

	/**
	 * @param queryParams
	 *            the queryParams to set
	 */
	public void setQueryParams(Map<String, String> queryParams) {
		// Stores the caller's map as given, so changes by the caller show in getQueryParams.
		this.queryParams = queryParams;
	}

}
