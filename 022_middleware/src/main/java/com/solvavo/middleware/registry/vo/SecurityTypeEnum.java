/*
 * Maps three security levels to lowercase text codes, with static checks that compare a raw
 * security string against one code each.
 */
package com.solvavo.middleware.registry.vo;

import org.apache.commons.lang.StringUtils;

public enum SecurityTypeEnum {
	PUBLIC_APP("public"),
	AUTHORIZED_APP("authorized_app"),
	AUTHORIZED_APP_USER("authorized_app_user");

	private String securityType;

	SecurityTypeEnum(String securityType) {
		this.securityType = securityType;
	}

	public String getSecurityType() {
		return securityType;
	}

	public static boolean isSecurityPublicApp(String security) {
		return PUBLIC_APP.getSecurityType().equals(security);
	}

	public static boolean isSecurityAuthorizedApp(String security) {
		return AUTHORIZED_APP.getSecurityType().equals(security);
	}

	public static boolean isSecurityAuthorizedAppUser(String security) {
		// A null or empty string also passes here, so an unset security value is treated as this
		// level.
		return AUTHORIZED_APP_USER.getSecurityType().equals(security) || StringUtils.isEmpty(security);
	}
}
