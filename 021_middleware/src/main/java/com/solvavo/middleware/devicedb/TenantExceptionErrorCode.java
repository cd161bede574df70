/*
 * Holds the tenant error codes, consecutive ints from 13000 to 13014, which TenantException
 * carries as decimal strings and maps to message keys.
 */
package com.solvavo.middleware.devicedb;

public final class TenantExceptionErrorCode {
	public static final int TENANT_ALREADY_EXIST_ERROR = 13000;
	public static final int SQL_ERROR = 13001;
	public static final int REQUIRED_PARAMS_NOT_FOUND_ERROR = 13002;
	public static final int PAYLOAD_NOT_FOUND_ERROR = 13003;
	public static final int BAD_TENANT_REGISTER_URL_FORMAT_ERROR = 13004;
	public static final int TENANT_FOLDER_DELETE_ERROR = 13005;
	public static final int TENANT_FOLDER_CREATE_ERROR = 13006;
	public static final int TENANT_CACHE_REFRESH_ERROR = 13007;
	public static final int TENANT_DB_CONNECTION_ERROR = 13008;
	public static final int TENANT_INACTIVE = 13009;
	public static final int BAD_SERVICE_URL_FORMAT = 13010;
	/**
	 * Also the fallback code that throwTenantException uses when the cause is neither of its two
	 * exception kinds.
	 */
	public static final int TENANT_NOT_EXIST = 13011;
	public static final int TENANT_EXPIRED = 13012;
	public static final int TENANT_LOAD_FAILED_ERROR = 13013;
	public static final int INVALID_TENANT_ACTION_URI_ERROR = 13014;

	/**
	 * Private, so this holder of constants is never instantiated.
	 */
	private TenantExceptionErrorCode() {
	}
}
