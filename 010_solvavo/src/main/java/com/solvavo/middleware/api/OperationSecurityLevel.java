package com.solvavo.middleware.api;

/**
 * The operation security level enum to accept only valid values.
 */
public enum OperationSecurityLevel {
	
	/**
	 * The stored names differ from the constant names. For example, ANONYMOUS_APP_USER is stored
	 * as "authorized_app".
	 */
	PUBLIC("public"), ANONYMOUS_APP_USER("authorized_app"), AUTHENTICATED_APP_USER("authorized_app_user"), PRIVATE("private");
	
	private final String securityName;

	private OperationSecurityLevel(final String securityName) {
		this.securityName = securityName;
	}

	public String getSecurityName() {
		return securityName;
	}
	
	/**
	 * Given the string the enum value would be provided. Case insensitive.
	 * Example: "AuthoriZED_app_User" would return as AUTHENTICATED_APP_USER.
	 * @param securityName name of the security.
	 * @return the enum value of the security name. AUTHENTICATED_APP_USER if invalid security name. {@link OperationSecurityLevel}
	 */
	public static OperationSecurityLevel fromString(final String securityName) {
		for (final OperationSecurityLevel level : OperationSecurityLevel.values()) {
			// equalsIgnoreCase returns false for null, so a null name matches no level.
			if (level.getSecurityName().equalsIgnoreCase(securityName)) return level;
		}
		// Unknown, misspelled and null names all fall back to this level instead of failing.
		return AUTHENTICATED_APP_USER;
	}
	/**
	 * Whether the security name is public or not. Case sensitive comparison would be used
	 * 
	 * @param securityName
	 *            public
	 * @return true if public.
	 */
	public static boolean isPublic(final String securityName) {
		return PUBLIC.getSecurityName().equals(securityName);
	}

	/**
	 * Whether the security name is anonymous app user or not. Case sensitive comparison would be used
	 * 
	 * @param securityName
	 *            authorized_app
	 * @return true if anonymous app user.
	 */
	public static boolean isAnonymousAppUser(final String securityName) {
		return ANONYMOUS_APP_USER.getSecurityName().equals(securityName);
	}

	/**
	 * Whether the security name is private or not. Case sensitive comparison would be used
	 * 
	 * @param securityName
	 *            private
	 * @return true if private.
	 */
	public static boolean isPrivate(final String securityName) {
		return PRIVATE.getSecurityName().equals(securityName);
	}

	/**
	 * Whether or not the security name is authenticated app user. Case insensitive is used;
	 * unknown names count as authenticated app user.
	 * 
	 * @param securityName
	 *            authorized_app_user / Authorized_App_User
	 * @return true if authenticated app user.
	 */
	public static boolean isAuthenticatedAppUser(final String securityName) {
		// This returns true for null and for any unrecognised name, because fromString falls back
		// to AUTHENTICATED_APP_USER. The other checks are case-sensitive and only match their
		// exact name.
		return OperationSecurityLevel.fromString(securityName) == AUTHENTICATED_APP_USER;
	}
}
