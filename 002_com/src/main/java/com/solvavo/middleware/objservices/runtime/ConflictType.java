/*
 * Outcomes of conflict detection: which side changed the record, or NONE for no conflict.
 */
package com.solvavo.middleware.objservices.runtime;

public enum ConflictType {

    CLIENT_CREATE_SERVER_EXISTS, CLIENT_UPDATE_SERVER_UPDATE, CLIENT_UPDATE_SERVER_DELETE, CLIENT_DELETE_SERVER_UPDATE, CLIENT_DELETE_SERVER_NOT_EXISTS, CLIENT_DELETE_SERVER_DELETE, NONE,;
}
